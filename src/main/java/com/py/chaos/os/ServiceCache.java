/*
 * Hands out IPC proxies for the host's named services, creating each one on first request and
 * reusing it afterwards. Each known name maps to a fetcher that looks in the shared proxy map and,
 * when no proxy is cached, asks FetcherConnector for a binder and wraps it with the matching
 * Stub.asInterface. Lookups lock the fetcher map and then the proxy map, in that order. Unknown
 * names, and services whose binder cannot be obtained, yield null.
 */
package com.py.chaos.os;

import android.os.IBinder;
import android.os.IInterface;

import com.py.chaos.host.ipc.ICAccountManager;
import com.py.chaos.host.ipc.ICActivityManager;
import com.py.chaos.host.ipc.ICContentService;
import com.py.chaos.host.ipc.ICDownloadManager;
import com.py.chaos.host.ipc.ICJobScheduler;
import com.py.chaos.host.ipc.ICLocationManager;
import com.py.chaos.host.ipc.ICNotificationManager;
import com.py.chaos.host.ipc.ICPackageInstaller;
import com.py.chaos.host.ipc.ICPackageManager;
import com.py.chaos.host.ipc.ICPersistentStorage;
import com.py.chaos.host.ipc.IChaosManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches the host IPC service proxies, keyed by service name.
 */
@SuppressWarnings("SynchronizeOnNonFinalField")
public class ServiceCache {

	/**
	 * Filled once by the static initializer, one fetcher per known service name; a name with no
	 * entry here makes getService return null.
	 */
	private static final HashMap<String, ServiceFetcher> fetchers = new HashMap<>();
	/**
	 * Proxy cache keyed by the same names as fetchers; each fetcher reads and writes only the
	 * entry for the name it is called with, so the cast on lookup matches the type it stored.
	 */
	public static  Map<String, Object>                   services = new HashMap<>();

	static {
		// Unlike the other fetchers, this one also replaces a cached proxy whose binder is no
		// longer alive, so a restarted service is picked up without clearServices.
		fetchers.put(StubIntents.PACKAGE_SERVICE, new ServiceFetcher() {
			@Override
			public ICPackageManager getService(String name) {
				ICPackageManager manager = null;
				try {
					synchronized (services) {
						manager = (ICPackageManager) services.get(name);
						// the package manager proxy is fetched again once its binder has died
						if (manager == null || !manager.asBinder().isBinderAlive()) {
							IBinder binder = FetcherConnector.getService(name);
							if (binder != null) {
								manager = ICPackageManager.Stub.asInterface(binder);
								services.put(name, manager);
							}
						}
						return manager;
					}
				} catch (Exception e) {
					return manager;
				}
			}
		});
		// This and every fetcher below only check for absence, so a cached proxy is returned even
		// after its binder has died, until clearServices empties the cache.
		fetchers.put(StubIntents.ACTIVITY_SERVICE, new ServiceFetcher() {
			@Override
			public ICActivityManager getService(String name) {
				synchronized (ServiceCache.services) {
					ICActivityManager manager = (ICActivityManager) services.get(name);
					if (manager == null) {
						IBinder binder = FetcherConnector.getService(name);
						// A null binder leaves the cache untouched and null is returned, so the
						// next call tries FetcherConnector again instead of caching the failure.
						if (binder != null) {
							manager = ICActivityManager.Stub.asInterface(binder);
							services.put(name, manager);
						}
					}
					return manager;
				}
			}
		});
		fetchers.put(StubIntents.NOTIFICATION_SERVICE, new ServiceFetcher() {
			@Override
			public ICNotificationManager getService(String name) {
				synchronized (ServiceCache.services) {
					ICNotificationManager manager = (ICNotificationManager) services.get(name);
					if (manager == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							manager = ICNotificationManager.Stub.asInterface(binder);
							services.put(name, manager);
						}
					}
					return manager;
				}
			}
		});
		fetchers.put(StubIntents.INSTALLER_SERVICE, new ServiceFetcher() {
			@Override
			public ICPackageInstaller getService(String name) {
				synchronized (ServiceCache.services) {
					ICPackageInstaller installer = (ICPackageInstaller) services.get(name);
					if (installer == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							installer = ICPackageInstaller.Stub.asInterface(binder);
							services.put(name, installer);
						}
					}
					return installer;
				}
			}
		});
		fetchers.put(StubIntents.JOB_SERVICE, new ServiceFetcher() {
			@Override
			public ICJobScheduler getService(String name) {
				synchronized (ServiceCache.services) {
					ICJobScheduler scheduler = (ICJobScheduler) services.get(name);
					if (scheduler == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							scheduler = ICJobScheduler.Stub.asInterface(binder);
							services.put(name, scheduler);
						}
					}
					return scheduler;
				}
			}
		});
		fetchers.put(StubIntents.ACCOUNT_SERVICE, new ServiceFetcher() {
			@Override
			public ICAccountManager getService(String name) {
				synchronized (ServiceCache.services) {
					ICAccountManager manager = (ICAccountManager) services.get(name);
					if (manager == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							manager = ICAccountManager.Stub.asInterface(binder);
							services.put(name, manager);
						}
					}
					return manager;
				}
			}
		});
		fetchers.put(StubIntents.CONTENT_SERVICE, new ServiceFetcher() {
			@Override
			public ICContentService getService(String name) {
				synchronized (ServiceCache.services) {
					ICContentService service = (ICContentService) services.get(name);
					if (service == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							service = ICContentService.Stub.asInterface(binder);
							services.put(name, service);
						}
					}
					return service;
				}
			}
		});
		fetchers.put(StubIntents.PERSISTENT_STORAGE_SERVICE, new ServiceFetcher() {
			@Override
			public ICPersistentStorage getService(String name) {
				synchronized (ServiceCache.services) {
					ICPersistentStorage storage = (ICPersistentStorage) services.get(name);
					if (storage == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							storage = ICPersistentStorage.Stub.asInterface(binder);
							services.put(name, storage);
						}
					}
					return storage;
				}
			}
		});
		fetchers.put(StubIntents.DOWNLOAD_SERVICE, new ServiceFetcher() {
			@Override
			public ICDownloadManager getService(String name) {
				synchronized (ServiceCache.services) {
					ICDownloadManager manager = (ICDownloadManager) services.get(name);
					if (manager == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							manager = ICDownloadManager.Stub.asInterface(binder);
							services.put(name, manager);
						}
					}
					return manager;
				}
			}
		});
		fetchers.put(StubIntents.LOCATION_SERVICE, new ServiceFetcher() {
			@Override
			public ICLocationManager getService(String name) {
				synchronized (ServiceCache.services) {
					ICLocationManager manager = (ICLocationManager) services.get(name);
					if (manager == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							manager = ICLocationManager.Stub.asInterface(binder);
							services.put(name, manager);
						}
					}
					return manager;
				}
			}
		});
		fetchers.put(StubIntents.CHAOS_SERVICE, new ServiceFetcher() {
			@Override
			public IChaosManager getService(String name) {
				synchronized (ServiceCache.services) {
					IChaosManager manager = (IChaosManager) services.get(name);
					if (manager == null) {
						IBinder binder = FetcherConnector.getService(name);
						if (binder != null) {
							manager = IChaosManager.Stub.asInterface(binder);
							services.put(name, manager);
						}
					}
					return manager;
				}
			}
		});
	}

	/**
	 * Drops every cached proxy but keeps the fetchers, so the next lookup of each name fetches and
	 * wraps a new binder.
	 */
	public static void clearServices() {
		synchronized (ServiceCache.services) {
			services.clear();
		}
	}

	/**
	 * Example: the first call with StubIntents.ACTIVITY_SERVICE fetches the binder, wraps and
	 * caches it; a second call returns that same proxy object without contacting FetcherConnector.
	 * The fetchers lock is held while the fetcher takes the services lock; clearServices takes
	 * only the services lock, so the two cannot wait on each other in opposite order.
	 */
	public static IInterface getService(String name) {
		synchronized (fetchers) {
			ServiceFetcher serviceFetcher = fetchers.get(name);
			if (serviceFetcher != null) {
				return serviceFetcher.getService(name);
			}
		}
		return null;
	}

	/**
	 * Implementations narrow the return type to their own AIDL interface; getService passes each
	 * fetcher the same name it was registered under.
	 */
	interface ServiceFetcher {
		IInterface getService(String name);
	}
}
