package velvilia.plat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quaderen.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import velvilia.plat.lib.VelviliaAppListActivity;
import velvilia.plat.lib.VelviliaMainActivity;
import velvilia.plat.util.VelviliaPreferences;

/**
 * Does the host's part for the offer-wall SDK under Robolectric: starts VelviliaServer on loopback,
 * points the SDK's server setting (preference velvilia_server) at it, connects (requestConnect),
 * starts VelviliaMainActivity, taps its app-list button, and prints both screens: each visible view
 * with its class, id name and text. Run with
 * mvn -B test -Dtest=VelviliaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VelviliaExample {

	@Test
	public void start() throws Exception {
		VelviliaServer server = new VelviliaServer();
		try {
			Application app = RuntimeEnvironment.getApplication();
			VelviliaPreferences.putString(app, "velvilia_server", server.url());
			System.out.println("VelviliaServer " + server.url());

			Activity main = Robolectric.buildActivity(VelviliaMainActivity.class).setup().get();
			VelviliaConnect.requestConnect(main);
			System.out.println("== " + main.getClass().getSimpleName());
			StartApp.print(main.getWindow().getDecorView(), 0);

			main.findViewById(velvilia.plat.lib.R.id.app_list).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			Activity list = Robolectric.buildActivity(VelviliaAppListActivity.class, next).setup().get();
			// the offers load on the SDK's AsyncTask
			for (int i = 0; i < 1000 && !loaded(list.getWindow().getDecorView()); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println("== " + list.getClass().getSimpleName());
			StartApp.print(list.getWindow().getDecorView(), 0);
		} finally {
			server.stop();
		}
	}

	private static boolean loaded(View view) {
		if (view instanceof ListView && view.isShown()) {
			return ((ListView) view).getChildCount() > 0;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (loaded(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
