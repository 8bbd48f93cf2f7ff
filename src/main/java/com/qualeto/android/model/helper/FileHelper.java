/*
 * Saves objects as UTF-8 JSON files under the app storage directory, or under a private subfolder
 * of it once setPrivateCachePath is set, and reads them back through JacksonMapper. Typed reads
 * try the shared root, then the private subfolder, and fall back to an empty JSON array or object.
 * Writes hold a file lock while the bytes go out. External-storage methods fall back to app
 * storage when the medium is not mounted.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.os.Environment;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

@Singleton
public class FileHelper {
	private static final Logger logger = new Logger(FileHelper.class);
	private Context context;
	private JacksonMapper jacksonMapper;
	/**
	 * While null, private and shared names resolve to the same file.
	 */
	private String privateCachePath;

	@Inject
	public FileHelper(Context context, JacksonMapper jacksonMapper) {
		this.context = context;
		this.jacksonMapper = jacksonMapper;
	}

	public void setPrivateCachePath(String privateCachePath) {
		this.privateCachePath = privateCachePath;
	}

	/**
	 * Any IOException becomes the empty default for the type, so a missing file yields an empty
	 * node. Only bad JSON surfaces as JacksonException.
	 */
	private JsonNode read(String name, Type type)
			throws JacksonException {
		String json;
		try {
			json = readAsString(name);
		} catch (IOException e) {
			logger.d(e.getMessage());
			json = getDefaultJson(type);
		}
		return jacksonMapper.createNode(json);
	}

	public String readAsString(String name, boolean isPrivate) throws IOException {
		return FileUtils.readFileToString(getCacheFile(name, isPrivate), "UTF-8");
	}

	/**
	 * Only FileNotFoundException triggers the private retry. With no private path, both lookups
	 * name the same file, so the first exception is rethrown.
	 */
	private String readAsString(String name) throws IOException {
		File cacheFile = getCacheFile(name, false);
		String json;
		try {
			json = FileUtils.readFileToString(cacheFile, "UTF-8");
		} catch (FileNotFoundException e) {
			File privateCacheFile = getCacheFile(name, true);
			if (privateCacheFile.equals(cacheFile)) {
				throw e;
			}
			logger.d("Read " + name + " from user private folder.");
			json = FileUtils.readFileToString(privateCacheFile, "UTF-8");
		}
		return json;
	}

	public <V> V read(String name, TypeReference<V> valueTypeRef,
			String exceptionMsg) throws JacksonException {

		return jacksonMapper.fromJson(read(name, valueTypeRef.getType()),
				valueTypeRef, exceptionMsg);
	}

	public <V> V read(String name, Class<V> valueClass, String exceptionMsg)
			throws JacksonException {

		return jacksonMapper.fromJson(read(name, (Type) valueClass), valueClass,
				exceptionMsg);
	}

	public <V> V read(String name, Class<V> valueClass) throws JacksonException {
		String json;
		try {
			json = readAsString(name);
		} catch (IOException e) {
			logger.d(e.getMessage());
			json = getDefaultJson(valueClass);
		}
		return jacksonMapper.fromJson(json, valueClass);
	}

	public <V> V read(String name, TypeReference<V> typeRef)
			throws JacksonException {
		String json;
		try {
			json = readAsString(name);
		} catch (IOException e) {
			logger.d(e.getMessage());
			json = getDefaultJson(typeRef.getType());
		}
		return jacksonMapper.fromJson(json, typeRef);
	}

	/**
	 * Example: List<Item> is parameterized and not a Map, so it gives "[]". Map<String, Item>, a
	 * plain class or any other Type gives "{}".
	 */
	private String getDefaultJson(Type type) {
		if (type instanceof ParameterizedType) {
			if (!Map.class.isAssignableFrom((Class<?>) (((ParameterizedType) type)
					.getRawType()))) {
				return "[]";
			}
		}
		return "{}";
	}

	/**
	 * Reads the external file only if storage is mounted and the file exists. Otherwise it uses
	 * the shared-then-private app lookup.
	 */
	public String readFromExternalStorage(String name) throws IOException {
		String read;
		File file = getExternalFile(name);
		if (isExtStorageAvailable() && file.exists()) {
			read = FileUtils.readFileToString(file, "UTF-8");
		} else {
			logger.w("Pull back to read " + name + " from application storage.");
			read = readAsString(name);
		}
		return read;
	}

	public boolean isExtStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * The fallback calls the String overload of write, so the content is stored as-is in the
	 * shared root.
	 */
	public void writeToExternalStorage(String content, String fileName)
			throws IOException {
		if (isExtStorageAvailable()) {
			FileUtils.writeStringToFile(getExternalFile(fileName), content,
					"UTF-8");
		} else {
			logger.w("Pull back to save " + fileName
					+ " into application storage.");
			write(content, fileName, false);
		}
	}

	/**
	 * Serializes into name plus ".tmp" in the private location, then renames that file over the
	 * real private file. Returns false when nothing was written (null data or empty JSON) or when
	 * the rename fails.
	 */
	public boolean safeWrite(Object data, String name) throws IOException {
		File tmpFile = write(data, name + ".tmp", true);
		return tmpFile == null ? false : tmpFile.renameTo(getCacheFile(name, true));
	}

	public File write(Object data, String name) throws IOException {
		return write(data, name, true);
	}

	public File write(Object data, String name, boolean isPrivate)
			throws IOException {
		return data == null ? null : write(jacksonMapper.toJson(data), name, isPrivate);
	}

	/**
	 * Null or empty data writes nothing and returns null.
	 */
	public File write(String data, String name, boolean isPrivate)
			throws IOException {
		File file = null;
		if (!StringUtils.isEmpty(data)) {
			file = getCacheFile(name, isPrivate);
			FileOutputStream out;
			try {
				out = FileUtils.openOutputStream(file);
			} catch (IOException e) {
				File parent = file.getParentFile();
				if (parent != null && parent.exists()) {
					out = FileUtils.openOutputStream(file);
				} else {
					throw e;
				}
			}
			try {
				// lock the file while writing
				FileLock fileLock = out.getChannel().lock();
				// Lock release and stream close both run even if the write fails.
				try {
					out.write(data.getBytes("UTF-8"));
				} finally {
					fileLock.release();
				}
			} finally {
				out.close();
			}
		}
		return file;
	}

	public boolean delete(String name, boolean isPrivate) {
		File cache = getCacheFile(name, isPrivate);
		return FileUtils.deleteQuietly(cache);
	}

	/**
	 * Looks only in the shared root.
	 */
	public boolean exists(String name) {
		File cache = getCacheFile(name, false);
		return cache.exists();
	}

	/**
	 * Example: private path "u1", name "a.json" and isPrivate true give root/u1/a.json; otherwise
	 * the result is root/a.json.
	 */
	public File getCacheFile(String name, boolean isPrivate) {
		File root = Utils.getStorageDirectory(context);
		if (isPrivate && privateCachePath != null) {
			root = new File(root, privateCachePath);
		}
		return new File(root, name);
	}

	public File getExternalFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/**
	 * Null when the file is missing.
	 */
	public Date getFileLastModifiedTime(String name, boolean isPrivate) {
		File file = getCacheFile(name, isPrivate);
		return file.exists() ? new Date(file.lastModified()) : null;
	}
}
