// Stand-in for the DoJa runtime's media listener.
package com.nttdocomo.ui;

public interface MediaListener {
	void mediaAction(MediaPresenter source, int type, int param);
}
