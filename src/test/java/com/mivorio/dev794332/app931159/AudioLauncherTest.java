package com.mivorio.dev794332.app931159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioLauncherTest {

    /** The start command (README): prints what the launcher lists. */
    @Test
    public void start() {
        ListAdapter rows = Robolectric.buildActivity(AudioLauncher.class).setup().get().getListAdapter();
        System.out.println("AudioLauncher lists " + rows.getCount() + " audio screens:");
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + rows.getItem(i));
        }
    }

    @Test
    public void listsTheRegisteredScreensByTitleAndOpensTheTappedOne() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        List<ActivityInfo> screens = new ArrayList<>();
        for (ActivityInfo info : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.startsWith(pkg + ".Audio") && info.name.substring(pkg.length() + 6).matches("\\d+")) {
                screens.add(info);
            }
        }

        AudioLauncher launcher = Robolectric.buildActivity(AudioLauncher.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(screens.size(), list.getCount());
        for (int i = 0; i < screens.size(); i++) {
            assertEquals(screens.get(i).loadLabel(pm), list.getItemAtPosition(i));
            assertFalse("Mivorio Audio".equals(list.getItemAtPosition(i)));
        }

        int last = screens.size() - 1;
        list.performItemClick(null, last, last);
        assertEquals(screens.get(last).name, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
