/*
 * Does Gradle's part for GradleAuth where no Gradle distribution runs: applies the plugin to a
 * Settings made with java.lang.reflect.Proxy over a real project from Gradle's ProjectBuilder,
 * resolves the dependency notations given as arguments through the repositories that the plugin
 * added, prints each file, and then ends the build, which closes the plugin's proxy.
 */
import io.norveto.buildtools.GradleAuth;
import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.initialization.Settings;
import org.gradle.testfixtures.ProjectBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GradleHost {
    public static void main(String[] notations) {
        Project project = ProjectBuilder.builder().build();
        List<Action<? super BuildResult>> finished = new ArrayList<>();
        // Settings, its Gradle and both repository blocks answer only what GradleAuth calls.
        InvocationHandler[] host = new InvocationHandler[1];
        host[0] = (self, method, arguments) -> switch (method.getName()) {
            case "getGradle", "getDependencyResolutionManagement", "getPluginManagement" -> Proxy.newProxyInstance(
                    Settings.class.getClassLoader(), new Class<?>[] {method.getReturnType()}, host[0]);
            case "getRepositories" -> project.getRepositories();
            case "getStartParameter" -> project.getGradle().getStartParameter();
            case "buildFinished" -> {
                @SuppressWarnings("unchecked")
                var action = (Action<? super BuildResult>) arguments[0];
                finished.add(action);
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        };
        new GradleAuth().apply((Settings) Proxy.newProxyInstance(
                Settings.class.getClassLoader(), new Class<?>[] {Settings.class}, host[0]));
        try {
            project.getConfigurations().detachedConfiguration(Arrays.stream(notations)
                    .map(project.getDependencies()::create).toArray(Dependency[]::new))
                    .getFiles().forEach(System.out::println);
        } finally {
            BuildResult end = new BuildResult(project.getGradle(), null);
            finished.forEach(action -> action.execute(end));
        }
        // One of Gradle's build-operation threads is no daemon and would keep the JVM running.
        System.exit(0);
    }
}
