package com.talronex.emsmaster;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that also loads the app's awesome widgets inside the sandbox. Robolectric leaves every
 * com.sun.* class to the JVM's own class loader, where those widgets would extend another android.view.View than the
 * sandbox's, and inflating a layout that holds one fails with "Class is not a View".
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static final String WIDGETS = "com.sun.awesome.";

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Instrumenting the package also keeps this configuration, and so its sandbox, apart from the default one.
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).addInstrumentedPackage(WIDGETS);
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith(WIDGETS) || super.shouldAcquire(name);
            }
        };
    }
}
