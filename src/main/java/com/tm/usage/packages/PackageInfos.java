package com.tm.usage.packages;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;

public class PackageInfos
{

    // #### Static Methods ............................................................................................................................

    private static String nullToEmpty (String str)
    {
        return str == null ? "" : str;
    }


    // #### Classes ...................................................................................................................................

    public static class PackageSummary
    {
        public String                   packageName     = "";
        public int                      uid;
        public String                   sharedUserId    = "";
        public int                      versionCode;    // @link PackageInfo.versionCode
        public String                   versionName     = "";
        public String[]                 permissions     = {};
        public ServiceSummary[]         services        = {};


        /**
         * A null PackageInfo yields a summary with empty strings and zero numbers.
         */
        public static PackageSummary fromPackageInfo (PackageInfo packageInfo)
        {
            PackageSummary result = new PackageSummary();

            if (packageInfo != null)
            {
                // applicationInfo is dereferenced without a null check, so a PackageInfo lacking
                // it throws here.
                result.uid          = packageInfo.applicationInfo.uid;
                result.versionCode  = packageInfo.versionCode;
                result.packageName  = nullToEmpty(packageInfo.packageName);
                result.versionName  = nullToEmpty(packageInfo.versionName);
                result.sharedUserId = nullToEmpty(packageInfo.sharedUserId);
                result.services     = servicesOf(packageInfo);
                // Copied as is, so permissions can be null even though the field defaults to an
                // empty array.
                result.permissions  = packageInfo.requestedPermissions;
            }
            return result;
        }


        static ServiceSummary[] servicesOf (PackageInfo packageInfo)
        {
            // A package with no services gets an empty array, never null.
            ServiceSummary[] result = {};
            ServiceInfo[]    infos  = packageInfo.services;

            if (infos != null)
            {
                result = new ServiceSummary[infos.length];

                for (int i = 0; i < infos.length; i++)
                    result[i] = ServiceSummary.fromServiceInfo(infos[i]);
            }
            return result;
        }
    }

    public static class ApplicationSummary
    {
        public String  packageName = "";
        public String  label       = "";
        public int     uid;
        public int     targetSdk;           // @link ApplicationInfo.targetSdkVersion
        public int     minSdk;              // @link ApplicationInfo.minSdkVersion


        public static ApplicationSummary fromApplicationInfo (ApplicationInfo appInfo)
        {
            ApplicationSummary result = new ApplicationSummary();

            if (appInfo != null)
            {
                result.label       = labelOf(appInfo);
                result.minSdk      = minSdkOf(appInfo);
                result.targetSdk   = appInfo.targetSdkVersion;
                result.uid         = appInfo.uid;
                // Unlike the other string fields, packageName is not normalised and can end up
                // null.
                result.packageName = appInfo.packageName;
            }
            return result;
        }


        @TargetApi(24)
        static int minSdkOf (ApplicationInfo appInfo)
        {
            // minSdkVersion exists only from API 24, which is what the check for anything above M
            // (23) selects; older devices get -1.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? appInfo.minSdkVersion : -1;
        }


        static String labelOf (ApplicationInfo appInfo)
        {
            String result = "";

            try
            {
                // Any failure, including a label that is not a String, is reported and leaves the
                // label empty.
                result = (String) ServiceRegistry.getContext().getPackageManager().getApplicationLabel(appInfo);
            }
            catch (Exception e)
            {
                TMCoreMediator.reportException(e);
            }
            return result;
        }
    }

    public static class ServiceSummary
    {
        public String   permission;
        public String   name;


        static ServiceSummary fromServiceInfo (ServiceInfo serviceInfo)
        {
            ServiceSummary result = new ServiceSummary();

            if (serviceInfo != null)
            {
                // A null ServiceInfo leaves both fields null, whereas a present one gets empty
                // strings instead of null.
                result.permission = nullToEmpty(serviceInfo.permission);
                result.name       = nullToEmpty(serviceInfo.name);
            }
            return result;
        }

    }

}
