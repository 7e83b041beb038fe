/*
 * Tests simulator_judge.is_simulator, which takes a separator, a package list, two path lists and
 * app keywords. It answers with the first step that finds something, as a prefix, the separator
 * and what was found, or else an empty string. Packages are installed through
 * ShadowPackageManager. Launcher apps are added as activities with a MAIN/LAUNCHER filter so the
 * keyword step can find them. The path lists mix a temporary file that exists with one that does
 * not.
 */
package com.talvimex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.cocos2dx.lua.Start;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class simulator_judgeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ShadowPackageManager packages;
    private String existing;
    private String missing;

    @Before
    public void setUp() throws Exception {
        Start.launch();
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Exists for the whole test, so path checks find it; missing is never created.
        existing = tmp.newFile("ld_file").getPath();
        missing = tmp.getRoot() + "/none";
    }

    private void installLauncherApp(String packageName) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        // Gives the package a launcher entry, which is how the keyword step finds apps in these
        // tests.
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void installedEmulatorPackageIsReportedFirst() {
        PackageInfo bluestacks = new PackageInfo();
        bluestacks.packageName = "com.bluestacks.appplayer";
        packages.installPackage(bluestacks);
        installLauncherApp("com.bignox.app");
        // The package step and the keyword step would both match; the installed package is what
        // gets reported.
        assertEquals("PKG_NAMES&com.bluestacks.appplayer", simulator_judge.is_simulator("&",
                "com.bluestacks.appplayer&com.example.none", existing, existing, "nox"));
    }

    @Test
    public void stepsAnswerInOrderAndEmptyWhenNothingIsFound() {
        String pkgs = "com.bluestacks.appplayer&com.example.none";
        String paths = existing + "&" + missing;
        installLauncherApp("com.bignox.app");
        installLauncherApp("com.other.game");
        // No package installed: the app paths stand in their place, under the same prefix.
        assertEquals("PKG_NAMES&" + existing, simulator_judge.is_simulator("&", pkgs, paths, paths, "nox&bluestacks"));
        // With the fourth argument missing, the existing file in the third list is reported under
        // PATHS.
        assertEquals("PATHS&" + existing, simulator_judge.is_simulator("&", pkgs, paths, missing, "nox&bluestacks"));
        // With neither path list matching, a launcher package holding a keyword is reported;
        // com.other.game holds neither keyword.
        assertEquals("APPS&com.bignox.app", simulator_judge.is_simulator("&", pkgs, missing, missing, "nox&bluestacks"));
        // No launcher package holds "emu", so nothing is found.
        assertEquals("", simulator_judge.is_simulator("&", pkgs, missing, missing, "emu"));
        // Null and empty inputs also give the empty string.
        assertEquals("", simulator_judge.is_simulator(null, null, null, "", ""));
        // A null splitter is "&"; "|" goes escaped, as String.split takes a regular expression.
        assertEquals("PATHS&" + existing, simulator_judge.is_simulator(null, pkgs, paths, missing, null));
        assertEquals("PATHS\\|" + existing, simulator_judge.is_simulator("\\|", "a|b", missing + "|" + existing, null, null));
    }

    @Test
    public void specifiedAppsAreMatchedOncePerKeyword() {
        installLauncherApp("com.bignox.app");
        installLauncherApp("com.other.game");
        // One entry per keyword that matches: nox and bignox each find com.bignox.app and absent
        // finds nothing, so the same package appears twice.
        assertEquals(Arrays.asList("com.bignox.app", "com.bignox.app"), simulator_judge.check_specified_app(
                RuntimeEnvironment.getApplication(), new String[] { "nox", "bignox", "absent" }));
    }
}
