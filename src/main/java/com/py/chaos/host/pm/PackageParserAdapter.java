/*
 * Drives the platform package parser through reflection handles to read one APK and turn its
 * parsed records into framework info objects. parse must run first: it creates the parser, parses
 * apkFile, and fills the user state, user id, packageName and processName that every create method
 * depends on. prepareCache then collects certificates on the parsed package, and the create
 * methods hand each parsed component to the matching generate call along with that shared state.
 */
package com.py.chaos.host.pm;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import ref.android.content.pm.PackageParser;
import ref.android.content.pm.PackageParserT;
import ref.android.content.pm.pkg.FrameworkPackageUserStateDefault;
import ref.android.os.UserHandle;

public class PackageParserAdapter extends PackageParserBase {
	Object userState;
	int userId;

	public PackageParserAdapter(String filePath, int flag, int extraFlags) {
		super(filePath, flag, extraFlags);
	}

	@Override
	public void parse(int flag) {
		parserObj = PackageParserT.ctor.newInstance();
		packageObj = PackageParserT.parsePackage.invoke(parserObj, apkFile, flag);
		userState = FrameworkPackageUserStateDefault.ctor.newInstance();
		// The user id is derived from this process's uid, so uid 1010123 gives 10, and generated
		// infos are built for the current user.
		userId = UserHandle.getUserId.invoke(android.os.Process.myUid()).intValue();
		packageName = PackageParser.Package.packageName.get(packageObj);
		// processName is read from the package's shared user id field.
		processName = PackageParser.Package.mSharedUserId.get(packageObj);
	}

	@Override
	public void prepareCache(int flag) {
		PackageParserT.collectCertificates.invoke(parserObj, packageObj, true);
	}

	@Override
	public ActivityInfo createActivityInfo(Object infoObject, int flag) {
		return PackageParserT.generateActivityInfo.invoke(infoObject, flag, userState, userId);
	}

	@Override
	public ApplicationInfo createApplicationInfo(int flag) {
		return PackageParserT.generateApplicationInfo.invoke(packageObj, flag, userState);
	}

	@Override
	public PackageInfo createPackageInfo(int flag) {
		// Both timestamp arguments use the APK file's last-modified time.
		return PackageParserT.generatePackageInfo.invoke(packageObj, gids, flag,
				apkFile.lastModified(), apkFile.lastModified(), null, userState);
	}

	@Override
	public ProviderInfo createProviderInfo(Object infoObject, int flag) {
		return PackageParserT.generateProviderInfo.invoke(infoObject, flag, userState, userId);
	}

	@Override
	public ActivityInfo createReceiverInfo(Object receiverObj, int flag) {
		// Receivers are parsed as activity records, so the same generateActivityInfo call serves
		// them.
		return PackageParserT.generateActivityInfo.invoke(receiverObj, flag, userState, userId);
	}

	@Override
	public ServiceInfo createServiceInfo(Object infoObject, int flag) {
		return PackageParserT.generateServiceInfo.invoke(infoObject, flag, userState, userId);
	}
}
