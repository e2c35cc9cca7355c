package hk.com.braletia.bresserconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.TestPhone;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn test -Pstart; not part of the test run): the app as its host launches it,
 * with the stand-ins of stubs/ running on this machine and the phone on Wi-Fi. It prints the texts
 * and any dialog on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * The decor view is drawn, so the picture holds the title bar and the content. Its size comes
	 * from the layout that start ran. A zero size would make createBitmap throw.
	 */
	@Test
	public void start() throws Exception {
		TestPhone.setUp();
		Activity a = TestPhone.start();
		System.out.println("== screen: " + a.getClass().getName());
		print(a.getWindow().getDecorView());
		AlertDialog d = TestPhone.dialog();
		if (d != null) {
			System.out.println("== dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
		}
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: target/screen.png");
	}

	/**
	 * A view that is not VISIBLE is skipped together with all its children. Empty texts are not
	 * printed.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
