/*
 * Checks the device for signs of an emulator and reports what it finds to the caller as one tagged
 * string. is_simulator splits each splitter-delimited input into an array and tries three sources
 * in order, stopping at the first that yields any match. The first source is installed package
 * names, falling back to whether the specified app paths exist. The second is whether listed file
 * paths exist. The third is launcher apps whose package name contains a keyword. The result is
 * PKG_NAMES, PATHS or APPS followed by each match joined by the splitter, or an empty string when
 * nothing matches or an exception is thrown.
 */
package com.talvimex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class simulator_judge
{
    private final static String TAG = "Simulator";

    public simulator_judge()
    {
    }

    /**
     * Queries the package manager for every activity handling MAIN with the LAUNCHER category and
     * collects the package name of each one containing any keyword. A package is added once per
     * matching keyword and once per launcher activity, so duplicates can occur: keywords
     * {"abc","ab"} against package "com.abc.tool" add it twice.
     */
    public static List check_specified_app(Context context, String[] specified_app)
    {
        Intent main_intent = new Intent(Intent.ACTION_MAIN, null);
        main_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List installed_app = new ArrayList();

        // With no keywords it returns the empty list without querying the package manager.
        if (specified_app.length == 0) { return installed_app; }
        List app_list = context.getPackageManager().queryIntentActivities(main_intent, 0);

        if (app_list.size() == 0) { return installed_app; }

        for (int i = 0; i < app_list.size(); i++)
        {
            ResolveInfo info = (ResolveInfo)app_list.get(i);
            ActivityInfo activity_info = info.activityInfo;
            String package_name = activity_info.packageName;
            activity_info.loadLabel(context.getPackageManager());

            // TextUtils.isEmpty covers both null and "", so contains below never runs on a null
            // name.
            if (TextUtils.isEmpty(package_name))
            {
                continue;
            }

            for (int j = 0; j < specified_app.length; j++)
            {
                // The match is a case-sensitive substring test, so a keyword can match anywhere in
                // the package name.
                if (package_name.contains(specified_app[j]))
                {
                    installed_app.add(package_name);
                }
            }
        }

        return installed_app;
    }

    /**
     * getPackageInfo either resolves a name or throws NameNotFoundException, so that exception is
     * caught per name and simply means that package is absent. Any other exception ends the search
     * and returns whatever was collected so far.
     */
    private static List get_installed_simulator_package(Context context, String[] pkg_name_of_simulator, String[] specified_app)
    {
        List installed_package = new ArrayList();
        try
        {
            for (int i = 0; i < pkg_name_of_simulator.length; i++)
            {
                try
                {
                    context.getPackageManager().getPackageInfo(pkg_name_of_simulator[i], PackageManager.GET_ACTIVITIES);
                    installed_package.add(pkg_name_of_simulator[i]);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
            }
            // The specified app entries are tested as file system paths only when no listed
            // package was found, so a package hit hides any path hits.
            if (installed_package.size() == 0)
            {
                for (int i = 0; i < specified_app.length; i++)
                {
                    if ((new File(specified_app[i])).exists())
                    {
                        installed_package.add(specified_app[i]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return installed_package;
        }

        return installed_package;
    }

    /**
     * A null splitter defaults to "&". String.split treats the splitter as a regular expression,
     * so characters such as "|" or "." must be escaped by the caller. For example, with splitter
     * "&" and installed packages a.b and c.d, the result is "PKG_NAMES&a.b&c.d".
     */
    public static String is_simulator(String splitter, String str_pkg_names_of_simulator, String str_file_paths_of_simulator, String str_specified_app_paths, String str_specified_app_keywords)
    {
        Context context = Cocos2dxActivity.getContext();
        if (splitter == null) { splitter = "&"; }

        // 第一步：先列出本地已经安装的模拟器包名 直接可以说明该设备上已经安装了模拟器
        String[] pkg_names_of_simulator = new String[0];
        // Null or empty inputs stay zero-length arrays, so their checks find nothing rather than
        // failing.
        if ((str_pkg_names_of_simulator != null) && ((str_pkg_names_of_simulator.length() > 0)))
        {
            pkg_names_of_simulator = str_pkg_names_of_simulator.split(splitter);
        }
        String[] specified_app_paths = new String[0];
        if ((str_specified_app_paths != null) && (str_specified_app_paths.length() > 0))
        {
            specified_app_paths = str_specified_app_paths.split(splitter);
        }

        // 第二步：列出手机上指定路径下的文件是否存在 直接可以说明该设备上已经安装了模拟器
        String[] file_paths_of_simulator = new String[0];
        if ((str_file_paths_of_simulator != null) && (str_file_paths_of_simulator.length() > 0))
        {
            file_paths_of_simulator = str_file_paths_of_simulator.split(splitter);
        }

        // 第三步：列出用户安装的app 判断包名中含有特定字符的app
        String[] specified_app_keywords = new String[0];
        if ((str_specified_app_keywords != null) && (str_specified_app_keywords.length() > 0))
        {
            specified_app_keywords = str_specified_app_keywords.split(splitter);
        }

        try
        {
            List package_list = get_installed_simulator_package(context, pkg_names_of_simulator, specified_app_paths);
            // The first source with matches decides the tag, and later sources are not checked.
            if (package_list.size() > 0)
            {
                String str_pkg_simulator = "PKG_NAMES";
                for (int i = 0; i < package_list.size(); i++)
                {
                    str_pkg_simulator += splitter + package_list.get(i);
                }

                return str_pkg_simulator;
            }

            // package_list is empty at this point, so after this loop it holds only the file paths
            // that exist.
            for (int i = 0; i < file_paths_of_simulator.length; i++)
            {
                if ((new File(file_paths_of_simulator[i])).exists())
                {
                    package_list.add(file_paths_of_simulator[i]);
                }
            }
            if (package_list.size() > 0)
            {
                String str_paths_simulator = "PATHS";
                for (int i = 0; i < package_list.size(); i++)
                {
                    str_paths_simulator += splitter + package_list.get(i);
                }
                return str_paths_simulator;
            }

            // The list is replaced, not extended, by the launcher apps whose package names matched
            // a keyword.
            package_list = check_specified_app(context, specified_app_keywords);
            if (package_list.size() > 0)
            {
                String str_apps_simulator = "APPS";
                for (int i = 0; i < package_list.size(); i++)
                {
                    str_apps_simulator += splitter + package_list.get(i);
                }
                return str_apps_simulator;
            }
        }
        catch (Exception e)
        {
            // An exception gives the same empty result as finding nothing, so the caller cannot
            // tell the two apart.
            e.printStackTrace();
            return "";
        }

        return "";
    }

}
