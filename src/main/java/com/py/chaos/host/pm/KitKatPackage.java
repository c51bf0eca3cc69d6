/*
 * Parses one APK through the PackageParserK handles and turns the parsed package and its
 * components into framework info objects. parse has to run first: it creates the parser object and
 * the parsed package and fills userState and userId, which each create method then passes on
 * together with the caller's flags. prepareCache collects certificates into the package parse
 * already produced.
 */
package com.py.chaos.host.pm;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import ref.android.content.pm.PackageParser;
import ref.android.content.pm.PackageParserK;
import ref.android.content.pm.PackageUserState;
import ref.android.os.UserHandle;

public class KitKatPackage extends PackageParserBase {

	Object userState;
	int userId;
	
	public KitKatPackage(String packageFile, int flags, int extraFlags) {
		super(packageFile, flags, extraFlags);
	}

	@Override
	public void parse(int parseFlags) {
		parserObj = PackageParserK.ctor.newInstance();
		packageObj = PackageParserK.parsePackage.invoke(parserObj, apkFile, parseFlags);
		// One user state object is made per parse and shared by every later create call on this
		// instance.
		userState = PackageUserState.ctor.newInstance();
		// getUserId maps a uid to its Android user, e.g. uid 1010123 gives user 10 and uid 10123
		// gives user 0.
		userId = UserHandle.getUserId.invoke(android.os.Process.myUid()).intValue();
		
		packageName = PackageParser.Package.packageName.get(packageObj);
		processName = PackageParser.Package.mSharedUserId.get(packageObj);
	}

	@Override
	public void prepareCache(int parseFlags) {
		PackageParserK.collectCertificates.invoke(parserObj, packageObj, parseFlags);
	}

	@Override
	public ActivityInfo createActivityInfo(Object activity, int flags) {
		return PackageParserK.generateActivityInfo.invoke(activity, flags, userState, userId);
	}

	@Override
	public ApplicationInfo createApplicationInfo(int flags) {
		return PackageParserK.generateApplicationInfo.invoke(packageObj, flags, userState);		
	}

	@Override
	public PackageInfo createPackageInfo(int flags) {
		// The APK's last-modified time fills both timestamp arguments, so install and update times
		// come out equal.
		return PackageParserK.generatePackageInfo.invoke(packageObj, 
            gids,
            flags, 
            apkFile.lastModified(), 
            apkFile.lastModified(), 
            null, 
            userState);
	}

	@Override
	public ProviderInfo createProviderInfo(Object provider, int flags) {
		return PackageParserK.generateProviderInfo.invoke(provider, flags, userState, userId);
	}

	@Override
	public ActivityInfo createReceiverInfo(Object receiver, int flags) {
		// Receivers go through the activity generator because the framework describes them with
		// ActivityInfo.
		return PackageParserK.generateActivityInfo.invoke(receiver, flags, userState, userId);
	}

	@Override
	public ServiceInfo createServiceInfo(Object service, int flags) {
		return PackageParserK.generateServiceInfo.invoke(service, flags, userState, userId);
	}
}
