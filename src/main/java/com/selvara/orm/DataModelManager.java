/*
 * Builds DataModel instances from raw property files and caches them per context and model name,
 * with one manager per thread held in a ThreadLocal. getDataModel checks the cache first. On a
 * miss it reads the raw resource named after the model plus "_orm" and takes its authority and its
 * comma-separated package list. It then scans the app's dex file for ManagedObject subclasses in
 * those packages whose DataModelMarker name matches, registers each one on a new DataModel, and
 * caches the result.
 */
package com.selvara.orm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.selvara.orm.annotation.DataModelMarker;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Per-thread entry point to load the data models described by the raw "_orm" property files,
 * cached per context.
 *
 */

public class DataModelManager {

	private static final String ORM_PROPERTY_FILE_SUFFIX = "_orm";
	private static final String ORM_PROPERTY_FILE_AUTHORITY_KEYNAME = "authority";
	private static final String ORM_PROPERTY_FILE_PACKAGES_KEYNAME = "packages";

	/**
	 * Each thread gets its own manager and cache, so the maps need no locking, but a model loaded
	 * on one thread is built again on another.
	 */
	private static ThreadLocal<DataModelManager> THREAD_LOCAL = new ThreadLocal<DataModelManager>() {
		// This will be called when get() is executed and we need a new instance
		@Override
		protected DataModelManager initialValue() {
			return new DataModelManager();
		}
	};

	/**
	 * Weak keys let a context and its models be collected once nothing else holds the context.
	 */
	private final Map<Context, Map<String, DataModel>> contextToDataModels = new WeakHashMap<Context, Map<String,DataModel>>();

	public static DataModelManager getInstance() {
		return THREAD_LOCAL.get();
	}

	public DataModel getDataModel(String name, Context context) {

		Map<String, DataModel> datamodels = contextToDataModels.get(context);
		DataModel existingDataModel = null;
		if (datamodels != null) {
			existingDataModel = datamodels.get(name);
		}
		if (existingDataModel != null) {
			return existingDataModel;
		}
		
		// For name "shop" this looks up raw resource "shop_orm"; getIdentifier returns 0 when none
		// exists, and openRawResource then throws.
		int pathId = context.getResources().getIdentifier(name + ORM_PROPERTY_FILE_SUFFIX, "raw", context.getPackageName());
		InputStream is = context.getResources().openRawResource(pathId);
		Properties props = new Properties();
		try {
			props.load(is);
		} catch (Exception e) {
			throw new RuntimeException("Can't load orm file, bailing out", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Nothing more to release.
			}
		}
		
		String authority = props.getProperty(ORM_PROPERTY_FILE_AUTHORITY_KEYNAME);
		// A missing "packages" key yields one empty entry, and since every class name starts with
		// "", the whole dex file is scanned.
		String[] packages = props.getProperty(ORM_PROPERTY_FILE_PACKAGES_KEYNAME, "").split("\\,");
		
		DataModel dataModel = new DataModel(authority);
		for (String packageName : packages) {
			String packageWithoutSpaces = packageName.trim();
		
			try {
				// A failure in any package aborts the whole load before caching, so the next call
				// starts over.
				List<Class<? extends ManagedObject>> models = traversePackage(name, context, packageWithoutSpaces);
				for (Class<? extends ManagedObject> model : models) {
					dataModel.register(model);
				}
			} catch (NameNotFoundException e) {
				throw new RuntimeException("Model package (" + packageWithoutSpaces + ") not found for " + name
						+ ", please check your orm.properties file ", e);
			} catch (Exception e) {
				throw new RuntimeException("Can't load a model package (" + packageWithoutSpaces + "), bailing out", e);
			}
		}
		
		// Caching happens only after every package has registered, so no partial model is ever
		// stored.
		registerDataModel(context, name, dataModel);
		return dataModel;
	}

	private void registerDataModel(Context context, String name, DataModel dataModel) {
		Map<String, DataModel> datamodels = contextToDataModels.get(context);
		if (datamodels == null) {
			datamodels = new HashMap<String, DataModel>();
			contextToDataModels.put(context, datamodels);
		}
		datamodels.put(name, dataModel);
	}

	private List<Class<? extends ManagedObject>> traversePackage(String name,
			Context context, String packageName) throws IOException,
			URISyntaxException, ClassNotFoundException, NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		// sourceDir is the installed APK path, used both to list class names and as the class
		// loaders' path.
		ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		String classpath = applicationInfo.sourceDir;

		// Get the list of the files contained in the package
		DexFile dexFile = new DexFile(classpath);
		
		PathClassLoader pathClassLoader = new PathClassLoader(classpath, 
				context.getApplicationContext().getClassLoader());
		DexClassLoader dexClassLoader = new DexClassLoader(classpath,
		    (new ContextWrapper(context)).getCacheDir().getAbsolutePath(),
		    null, 
		    pathClassLoader);

		// Keep the ManagedObject subclasses of the package marked for this data model
		List<Class<? extends ManagedObject>> classes = new ArrayList<Class<? extends ManagedObject>>();
		
		for (Enumeration<String> iter = dexFile.entries(); iter
				.hasMoreElements();) {
			String classNameWithPackage = iter.nextElement();

			// This is a plain prefix match, so "com.app.model" also matches classes in
			// "com.app.models".
			if (classNameWithPackage.startsWith(packageName)) {
				Class<?> clazz = dexClassLoader.loadClass(classNameWithPackage);
				if (clazz != null && ManagedObject.class.isAssignableFrom(clazz)) {
					for (Annotation annot : clazz.getAnnotations()) {
						if (annot instanceof DataModelMarker) {
							DataModelMarker marker = (DataModelMarker)annot;
							// The marker name is compared case-insensitively with the requested
							// model name.
							if(marker.name() != null && marker.name().equalsIgnoreCase(name)) {
								classes.add((Class<? extends ManagedObject>)clazz);
							}
						}
					}
				}
			}
		}
		
		dexFile.close();
		return classes;
		
	}

	public String stats() {
		return null;
	}

}
