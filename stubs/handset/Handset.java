// The host's part of the stand-in handset: reads the application descriptor (ADF), registers
// the scratchpad and http connectors, starts the stand-in server, then creates the AppClass,
// makes it the current application and starts it.
package handset;

import com.nttdocomo.ui.IApplication;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.microemu.microedition.ImplFactory;

public final class Handset {
	public static void main(String[] args) throws Exception {
		Properties adf = new Properties();
		try (InputStream in = Handset.class.getResourceAsStream("/app.jam")) {
			adf.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		File scratchpad = new File(System.getProperty("scratchpad.file", "scratchpad.bin"));
		ImplFactory.registerGCF("scratchpad",
				new ScratchpadConnector(scratchpad, Integer.parseInt(adf.getProperty("SPsize").trim())));
		ImplFactory.registerGCF("http", new HttpConnector());
		GameServer.start();

		IApplication app = (IApplication) Class.forName(adf.getProperty("AppClass").trim())
				.getDeclaredConstructor().newInstance();
		IApplication.setCurrentApp(app);
		app.start();
	}
}
