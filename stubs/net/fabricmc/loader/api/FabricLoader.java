// Stand-in for Fabric Loader's FabricLoader: the config directory and the entrypoints that fabric.mod.json lists.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.MixinAgent;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** {@code config/} under the working directory, the server's game directory. */
	public Path getConfigDir() {
		return Path.of("config").toAbsolutePath();
	}

	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		for (JsonObject mod : MixinAgent.modJsons()) {
			JsonObject declared = mod.getAsJsonObject("entrypoints");
			if (declared == null || !declared.has(key)) {
				continue;
			}
			for (JsonElement className : declared.getAsJsonArray(key)) {
				try {
					// Entries must be plain class names here; Fabric Loader also accepts objects
					// with an adapter and Class::member references.
					entrypoints.add(type.cast(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance()));
				} catch (ReflectiveOperationException exception) {
					throw new IllegalStateException("Cannot create entrypoint " + className, exception);
				}
			}
		}
		return entrypoints;
	}
}
