/*
 * Makes a new GameCanvas the current display, then calls its run method.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

/**
 * アプリケーションエントリクラス
 */
public final class LauncherApplication extends IApplication {
    @Override
    public void start() {
        GameCanvas canvas = new GameCanvas();
        Display.setCurrent(canvas);
        // Runs after setCurrent, so the canvas is already the current display.
        canvas.run();
    }
}
