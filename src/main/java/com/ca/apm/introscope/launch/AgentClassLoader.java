package com.ca.apm.introscope.launch;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from its own URLs before asking the parent, so that an agent jar in a new core is
 * used even when an agent jar of the same classes is already on the boot class path.
 */
public class AgentClassLoader extends URLClassLoader
{
    public AgentClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // The per-name lock keeps two threads from defining the same class twice, which
        // defineClass would refuse.
        synchronized (getClassLoadingLock(name))
        {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null)
            {
                try
                {
                    // Searches only this loader's URLs, skipping the parent-first delegation of
                    // URLClassLoader.
                    clazz = findClass(name);
                }
                catch (ClassNotFoundException e)
                {
                    // Not in this loader's jars, so the parent is asked.
                    return super.loadClass(name, resolve);
                }
            }
            // Only reached for classes found here; super.loadClass above resolves on its own.
            if (resolve)
            {
                resolveClass(clazz);
            }
            return clazz;
        }
    }

    /**
     * Releases the jars; a failure to close is ignored, since the loader is not used again.
     */
    @Override
    public void close()
    {
        try
        {
            super.close();
        }
        catch (IOException e)
        {
            // nothing more can be done with the loader
        }
    }
}
