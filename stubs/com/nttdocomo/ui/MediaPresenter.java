// Stand-in for the DoJa runtime's media presenter.
package com.nttdocomo.ui;

public interface MediaPresenter {
	void play();
}
