package com.mivorio.dev798759.app1026934;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app the way this machine can: Robolectric is the host. It opens the launcher, prints
 * its rows and, given -Dopen=&lt;row title&gt;, opens that row and prints what the screen shows.
 * Not a test: it runs only when asked for (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        // A try stays on this machine: the tracks' example.com addresses lead here, not out.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("example.com".equals(uri.getHost())
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 80))
                    : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Host host = new Host();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        print(launcher);
        String open = System.getProperty("open");
        if (open == null) {
            return;
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (open.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
                // Gives the services a moment, e.g. a playlist manager that loads or expands the list.
                long until = System.currentTimeMillis() + 2000;
                host.settle(() -> System.currentTimeMillis() > until);
                print(screen);
                return;
            }
        }
        System.out.println("No row titled " + open);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
