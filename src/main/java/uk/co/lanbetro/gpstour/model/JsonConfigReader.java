package uk.co.lanbetro.gpstour.model;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;

import uk.co.lanbetro.gpstour.utils.AssetReader;
import uk.co.lanbetro.gpstour.utils.FileReader;

/**
 * Reads a model of type T from a json file in the assets or the file system
 */
public class JsonConfigReader<T> {

	@Nullable
	public T generateConfigFromAssets(Context context, String path, TypeToken<T> type) {
		// The type token carries the full generic type, such as a List of a model, through to
		// Gson.
		String json = AssetReader.INSTANCE.readFile(context, path);
		if (json == null) return null;
		// Gson returns null for empty json, so an empty asset also gives null.
		return new Gson().fromJson(json, type.getType());
	}

	@Nullable
	public T generateConfigFromFilesystem(File file, TypeToken<T> type) {
		// A missing file gives null, just as an unreadable asset does.
		if (!file.exists()) return null;
		return new Gson().fromJson(FileReader.INSTANCE.readFile(file), type.getType());
	}
}
