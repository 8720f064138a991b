/*
 * Adds authentication for the private packages repository to each Maven session. At session start
 * it creates a RepositoryProxy and wraps the resolver's mirror and authentication selectors.
 * Together they send packages-private requests to the proxy and sign them as user "local" with the
 * proxy's password. Every other repository goes to the selectors installed earlier. The field
 * keeps the proxy so afterSessionEnd can close it.
 */
package io.norveto.buildtools;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.repository.AuthenticationSelector;
import org.eclipse.aether.repository.MirrorSelector;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.util.repository.AuthenticationBuilder;

public final class MavenAuth extends AbstractMavenLifecycleParticipant {
    private RepositoryProxy proxy;

    @Override
    public void afterSessionStart(MavenSession session) {
        try {
            proxy = new RepositoryProxy(session.getRequest().isInteractiveMode());
            // The cast fails unless the resolver session is the default implementation, and that
            // failure is rethrown below.
            DefaultRepositorySystemSession resolver = (DefaultRepositorySystemSession) session.getRepositorySession();
            // The previous selectors are captured before they are replaced, so the new lambdas
            // delegate to them instead of to themselves.
            AuthenticationSelector original = resolver.getAuthenticationSelector();
            MirrorSelector mirrors = resolver.getMirrorSelector();
            // Route the private packages repository through the local proxy
            resolver.setMirrorSelector(repository -> {
                // Both id and URL must match, so a packages-private id with any other URL keeps
                // its usual mirror.
                if (repository.getId().equals("packages-private") && repository.getUrl().equals(Session.required("PACKAGES_REPOSITORY"))) {
                    return new RemoteRepository.Builder("packages-private-proxy", "default", proxy.url()).build();
                }
                return mirrors.getMirror(repository);
            });
            // Authenticate against the local proxy with its generated password
            resolver.setAuthenticationSelector(repository -> {
                if (repository.getId().equals("packages-private-proxy") && repository.getUrl().equals(proxy.url())) {
                    return new AuthenticationBuilder().addUsername("local").addPassword(proxy.password()).build();
                }
                return original.getAuthentication(repository);
            });
        } catch (Exception e) {
            // Maven does not reach afterSessionEnd when this throws, so a started proxy closes here.
            if (proxy != null) {
                proxy.close();
            }
            throw new IllegalStateException("Cannot start Packages authentication", e);
        }
    }

    @Override
    public void afterSessionEnd(MavenSession session) {
        // Null when startup failed before the proxy was assigned.
        if (proxy != null) {
            proxy.close();
        }
    }
}
