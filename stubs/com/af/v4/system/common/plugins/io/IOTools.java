// Stand-in for the framework's plugins module (IOTools): reads a class-path resource.
package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

public class IOTools {
    public static void getStream(String path, Consumer<InputStream> consumer) {
        getStream(path, consumer, notFound -> {
            throw new ServiceException("资源[" + notFound + "]不存在");
        });
    }

    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFound) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream stream = IOTools.class.getClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                notFound.accept(path);
            } else {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
