/*
 * Starts a local RepositoryProxy and registers it as a basic-auth Maven repository for both
 * dependency and plugin resolution, closing the proxy when the build finishes.
 */
package io.norveto.buildtools;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;
import org.gradle.authentication.http.BasicAuthentication;

public final class GradleAuth implements Plugin<Settings> {
    @Override
    public void apply(Settings settings) {
        if (settings.getGradle().getStartParameter().isConfigurationCacheRequested()) {
            throw new IllegalStateException("Packages browser-auth POC requires --no-configuration-cache.");
        }

        try {
            // The flag is true unless CI is "true" or PACKAGES_INTERACTIVE is "false", ignoring
            // case; with both unset it is true.
            var proxy = new RepositoryProxy(!"true".equalsIgnoreCase(System.getenv("CI"))
                                            && !"false".equalsIgnoreCase(System.getenv("PACKAGES_INTERACTIVE")));
            // Registered right after creation, so the proxy is closed once the build ends,
            // whatever its result.
            settings.getGradle().buildFinished(result -> proxy.close());

            settings.getDependencyResolutionManagement().getRepositories().maven(repository -> {
                repository.setName("packagesPrivate");
                repository.setUrl(proxy.url());
                repository.setAllowInsecureProtocol(true);
                repository.credentials(credentials -> {
                    credentials.setUsername("local");
                    credentials.setPassword(proxy.password());
                });
                // Explicit basic authentication makes Gradle send the proxy password with each
                // request.
                repository.getAuthentication().create("basic", BasicAuthentication.class);
            });

            // Same setup for plugin resolution, under its own name.
            settings.getPluginManagement().getRepositories().maven(repository -> {
                repository.setName("packagesPrivatePlugins");
                repository.setUrl(proxy.url());
                repository.setAllowInsecureProtocol(true);
                repository.credentials(credentials -> {
                    credentials.setUsername("local");
                    credentials.setPassword(proxy.password());
                });
                repository.getAuthentication().create("basic", BasicAuthentication.class);
            });
        } catch (Exception e) {
            // Any failure while starting the proxy or configuring repositories aborts settings
            // evaluation and keeps the cause.
            throw new IllegalStateException("Cannot start Packages authentication", e);
        }
    }
}
