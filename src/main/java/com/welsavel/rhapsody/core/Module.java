package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.RhapsodyModuleVersion;
import com.welsavel.rhapsody.xpath.ParserErrorHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents an archive file of class, resource, and filter definitions. Each of the definitions is
 * represented as a {@link DescriptorData} object keyed by string names.
 */
public class Module
{
    /** The last time (in milliseconds) the underlying file for this module was modified */
    private long lastModifiedTime = 0;

    /** The Engine that owns this module. */
    private SystemConfiguration owner;

    /** The archive file that containing this module. */
    private File file;

    /** Keyed map of class definitions. */
    private Map classEntries = new HashMap();

    /** Keyed map of resource definitions. */
    private Map resourceEntries = new HashMap();

    /** Keyed map of filter definitions. */
    private Map filterEntries = new HashMap();

    /** The class loader used for loading the classes, resources, and filters declared in this module. */
    private ModuleClassLoader archive = null;

    /** The parent classloader of this module */
    private ClassLoader classLoader = null;

    /**
     * Constructs an uninitialized module.
     *
     * @param owner      The Engine that owns this module.
     * @param file       The archive file that contains this module.
     * @param classLoader The parent classloader.
     * @throws IOException
     */
    Module(SystemConfiguration owner, File file, ClassLoader classLoader)
        throws IOException
    {
        this.classLoader = classLoader;
        this.owner = owner;
        this.file = file;

        lastModifiedTime = file.lastModified();
        archive = new ModuleClassLoader(file, classLoader);

    }

    /**
     * Obtains the configuration document from the archive and parses it using the {@link ConfigXmlHandler} SAX content
     * handler to parse the document.
     *
     * @throws IOException  If there was an I/O error reading the configuration document.
     * @throws SAXException If there was an error parsing the configuration document.
     */
    private void parseDocument()
        throws IOException, SAXException
    {
        URL documentURL = null;

        // Depending on the file name, the document is either looked up inside the archive or read from the file itself.
        if (file.getAbsolutePath().endsWith(textOf("")))
        {
            documentURL = archive.findManifest();
            if (StateManager.flowControl != 0)
            {
                documentURL = file.toURL();
            }
        }
        else
        {
            documentURL = file.toURL();
        }

        // If we couldn't find the module manifest, then raise an IO exception.
        if (documentURL == null)
        {
            throw new IOException(textOf(""));
        }
        InputStream input = documentURL.openStream();
        SAXParser parser = new SAXParser();
        // Keep external entities from being resolved while parsing the module document.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setErrorHandler(new ParserErrorHandler());
        parser.setContentHandler(new ConfigXmlHandler(this));
        parser.parse(new InputSource(input));
        input.close();
    }

    /**
     * Resolves the specified names into an entry descriptor that is put into the internal map of class entries.
     *
     * @param name        The name of the class definition.
     * @param title       The title of the class definition.
     * @param description The description of the class definition.
     * @param classImpl   The implementing class of the definition.
     * @param classData   The name of the definition file measured from the root of the archive file.
     * @param classSignature
     *                    The name of the definition signature file measured from the root of the archive file.
     */
    void addClassEntry(String name, String title, String description, String classImpl, String classData,
        String classSignature)
    {
        try
        {
            // Create a new definition placeholder and add it to the class entry map.
            DescriptorData data = new DescriptorData(null);
            DescriptorData.setName(data, name);
            DescriptorData.setTitle(data, title);
            DescriptorData.setDescription(data, description);
            DescriptorData.setType(data, archive.loadClass(classImpl));
            DescriptorData.setData(data, archive.readResourceBytes(classData));
            DescriptorData.setSignature(data, archive.readResourceBytes(classSignature));
            classEntries.put(name, data);
        }
        catch (ClassNotFoundException e)
        {
            owner.logger.error(textOf("") + classImpl
                + textOf(""));
        }
    }

    /**
     * Resolves the specified names into an entry descriptor that is put into the internal map of resource entries.
     *
     * @param name                The name of the resource definition.
     * @param description         The description of the resource definition.
     * @param resourceImpl        The implementing class of the definition.
     * @param resourceData        The name of the definition file measured from the root of the archive file.
     * @param resourceSignature
     *                            The name of the definition signature file measured from the root of the archive file.
     */
    void addResourceEntry(String name, String description, String resourceImpl, String resourceData,
        String resourceSignature)
    {
        try
        {
            // Create a new definition placeholder and add it to the resource entry map.
            DescriptorData data = new DescriptorData(null);
            DescriptorData.setName(data, name);
            DescriptorData.setDescription(data, description);
            DescriptorData.setType(data, archive.loadClass(resourceImpl));
            DescriptorData.setData(data, archive.readResourceBytes(resourceData));
            DescriptorData.setSignature(data, archive.readResourceBytes(resourceSignature));
            resourceEntries.put(name, data);
        }
        catch (ClassNotFoundException e)
        {
            owner.logger.error(textOf("") + resourceImpl
                + textOf(""));
        }
    }

    /**
     * Resolves the specified names into an entry descriptor that is put into the internal map of filter entries.
     *
     * @param name        The name of the filter definition.
     * @param description The description of the filter definition.
     * @param filterImpl  The implementing class of the definition.
     */
    void addFilterEntry(String name, String description, String filterImpl)
    {
        try
        {
            // Create a new definition placeholder and add it to the filter entry map.
            DescriptorData data = new DescriptorData(null);
            DescriptorData.setName(data, name);
            DescriptorData.setDescription(data, description);
            DescriptorData.setType(data, archive.loadClass(filterImpl));
            filterEntries.put(name, data);
        }
        catch (ClassNotFoundException e)
        {
            owner.logger.error(textOf("") + filterImpl
                + textOf(""));
        }
    }

    /**
     * Parses the document from the archive file and registers all entries with the engine.
     *
     * @throws IOException  If there's an I/O error reading the archive file.
     * @throws SAXException If there's an error parsing the document.
     */
    void load()
        throws IOException, SAXException
    {
        parseDocument();
        registerEntries(classEntries, resourceEntries, filterEntries);
    }

    /**
     * Registers the entries described in the entry maps and passes them to the engine.
     *
     * @param classEntries    The keyed map of class definitions.
     * @param resourceEntries The keyed map of resource definitions.
     * @param filterEntries   The keyed map of filter definitions.
     */
    void registerEntries(Map classEntries, Map resourceEntries, Map filterEntries)
    {
        boolean flowControlSet = StateManager.flowControl != 0;

        for (Iterator entries = classEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData)entries.next();
            try
            {
                if (DescriptorData.getName(data).equals(textOf("")))
                {
                    System.out.println(textOf(""));
                }
                owner.registerClassEntry(DescriptorData.getName(data), DescriptorData.getTitle(data),
                    DescriptorData.getDescription(data), DescriptorData.getType(data), DescriptorData.getData(data),
                    DescriptorData.getSignature(data));
            }
            catch (RhapsodyException e)
            {
                entries.remove();
                owner.logger.warn(e.getMessage());
                if (flowControlSet)
                {
                    break;
                }
            }
        }

        for (Iterator entries = resourceEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData)entries.next();
            try
            {
                owner.registerResourceEntry(DescriptorData.getName(data), DescriptorData.getDescription(data),
                    DescriptorData.getType(data), DescriptorData.getData(data), DescriptorData.getSignature(data));
            }
            catch (RhapsodyException e)
            {
                entries.remove();
                owner.logger.warn(e.getMessage());
                if (flowControlSet)
                {
                    break;
                }
            }
        }

        for (Iterator entries = filterEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData)entries.next();
            try
            {
                owner.registerFilterEntry(DescriptorData.getName(data), DescriptorData.getDescription(data),
                    DescriptorData.getType(data));
            }
            catch (RhapsodyException e)
            {
                entries.remove();
                owner.logger.warn(e.getMessage());
                if (flowControlSet)
                {
                    break;
                }
            }
        }
    }

    /**
     * Unloads all the entries available from within this module.
     */
    void unloadAll()
    {
        unloadEntries(classEntries, resourceEntries, filterEntries);
    }

    /**
     * Removes all entry definitions from the Engine.
     *
     * @param classEntries    The map of class entries to remove.
     * @param resourceEntries The map of resource entries to remove.
     * @param filterEntries   The map of filter entries to remove.
     */
    void unloadEntries(Map classEntries, Map resourceEntries, Map filterEntries)
    {
        boolean flowControlSet = StateManager.flowControl != 0;

        for (Iterator entries = classEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData)entries.next();

            try
            {
                owner.removeClassEntry(DescriptorData.getName(data));
            }
            catch (RhapsodyException e)
            {
                owner.logger.warn(e.getMessage());

                if (flowControlSet)
                {
                    break;
                }
            }
        }
        classEntries.clear();

        for (Iterator entries = resourceEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData) entries.next();

            try
            {
                owner.removeResourceEntry(DescriptorData.getName(data));
            }
            catch (RhapsodyException e)
            {
                owner.logger.warn(e.getMessage());

                if (flowControlSet)
                {
                    break;
                }
            }
        }
        resourceEntries.clear();

        for (Iterator entries = filterEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData) entries.next();

            try
            {
                owner.removeFilterEntry(DescriptorData.getName(data));
            }
            catch (RhapsodyException e)
            {
                owner.logger.warn(e.getMessage());

                if (flowControlSet)
                {
                    break;
                }
            }
        }
        filterEntries.clear();
    }

    /**
     * Re-parses the definition document and re-installs all entries in the update engine.
     */
    private synchronized void reload()
    {
        boolean flowControlSet = StateManager.flowControl != 0;

        // Hold on to old entries read from the old archive so that they can be compared to the new entries read from
        // the updating archive, as well as old references to the classes which are being updated.
        Map oldClassEntries = classEntries;
        Map oldResourceEntries = resourceEntries;
        Map oldFilterEntries = filterEntries;
        ModuleClassLoader oldArchive = archive;

        // Create new empty entry maps to begin processing on.
        classEntries = new HashMap();
        resourceEntries = new HashMap();
        filterEntries = new HashMap();

        // Process the updating archive and entries.
        try
        {
            this.archive = new ModuleClassLoader(file, classLoader);
            parseDocument();
        }
        catch (Exception e)
        {
            // If anything happens while reprocessing, then we will disregard this archive and its entries, and
            // continue processing with the old stuff.
            owner.logger.warn(textOf(""), e);
            archive = oldArchive;
            classEntries = oldClassEntries;
            resourceEntries = oldResourceEntries;
            filterEntries = oldFilterEntries;
            return;
        }

        // Remove all items from old entry tables which exist in the new updating archive entry tables.
        for (Iterator entries = oldClassEntries.keySet().iterator(); entries.hasNext();)
        {
            String name = (String)entries.next();
            if (classEntries.containsKey(name))
            {
                entries.remove();

                if (flowControlSet)
                {
                    break;
                }
            }
        }

        for (Iterator entries = oldResourceEntries.keySet().iterator(); entries.hasNext();)
        {
            String name = (String)entries.next();
            if (resourceEntries.containsKey(name))
            {
                entries.remove();

                if (flowControlSet)
                {
                    break;
                }
            }
        }

        for (Iterator entries = oldFilterEntries.keySet().iterator(); entries.hasNext();)
        {
            String name = (String)entries.next();
            if (filterEntries.containsKey(name))
            {
                entries.remove();

                if (flowControlSet)
                {
                    break;
                }
            }
        }

        // The old entry maps now only contain items which no longer exist in the updating archive; unload these items
        // and remove them from the engine.
        unloadEntries(oldClassEntries, oldResourceEntries, oldFilterEntries);

        // Now iterate through all the entries contained in the updating archive and re-install the entries into the
        // engine, removing the offending entries from the new entry map.
        for (Iterator entries = classEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData) entries.next();

            try
            {
                owner.reinstallClassEntry(DescriptorData.getName(data), DescriptorData.getTitle(data),
                    DescriptorData.getDescription(data), DescriptorData.getType(data), DescriptorData.getData(data),
                    DescriptorData.getSignature(data));
            }
            catch (RhapsodyException e)
            {
                entries.remove();
                owner.logger.warn(e.getMessage());
            }
            catch (InterruptedException e)
            {
                entries.remove();
                owner.logger.warn(textOf(""), e);

                if (flowControlSet)
                {
                    break;
                }
            }
        }

        for (Iterator entries = resourceEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData)entries.next();
            try
            {
                owner.reinstallResourceEntry(DescriptorData.getName(data), DescriptorData.getDescription(data),
                    DescriptorData.getType(data), DescriptorData.getData(data), DescriptorData.getSignature(data));
            }
            catch (RhapsodyException e)
            {
                entries.remove();
                owner.logger.warn(e.getMessage());
                if (flowControlSet)
                {
                    break;
                }
            }
        }

        for (Iterator entries = filterEntries.values().iterator(); entries.hasNext();)
        {
            DescriptorData data = (DescriptorData)entries.next();
            try
            {
                owner.reinstallFilterEntry(DescriptorData.getName(data), DescriptorData.getDescription(data),
                    DescriptorData.getType(data));
            }
            catch (RhapsodyException e)
            {
                entries.remove();
                owner.logger.warn(e.getMessage());
            }
            catch (InterruptedException e)
            {
                entries.remove();
                if (flowControlSet)
                {
                    break;
                }
            }
        }
    }

    /**
     * Determines if the underlying archive file has been updated since creation of this module object. If the file has
     * been deleted, all entries are unloaded and false is returned. If the file has been modified, then this module
     * will reload its document. Otherwise, the archive is the same as previously known so no action happens.
     */
    boolean checkForChanges()
    {
        boolean result = true;
        long lastModified = file.lastModified();

        // If the modified date of the file is zero, then the file has been deleted.
        if (lastModified == 0)
        {
            owner.logger.debug(file.getAbsolutePath() + textOf(""));
            unloadAll();
            result = false;
        }

        // If the last modified time of the file is different from the last time we checked, then its contents have
        // changed and we need to reload those contents.
        else if (lastModified != lastModifiedTime)
        {
            owner.logger.debug(file.getAbsolutePath() + textOf(""));
            reload();
            lastModifiedTime = lastModified;
        }

        return result;
    }
    /**
     * Retrieves the implementation version declared for this module in a section of the archive's manifest.
     * 
     * @return
     *     the implementation version specified in the module manifest, or <code>null</code> if none is declared.
     *         
     */
    public RhapsodyModuleVersion getModuleImplementationVersion() throws IOException
    {
        URL manifestURL = archive.getManifestFile();
        InputStream in = manifestURL.openStream();
        
        Manifest m =  new Manifest(in);
        
        Map attrs = m.getEntries();
        
        for (Iterator itr = attrs.keySet().iterator(); itr.hasNext();)
        {
            String attrKey = itr.next() + "";
            
            if (attrKey.equals(textOf("")))
            {
                
                Attributes attributes = (Attributes) attrs.get(attrKey);
                
                RhapsodyModuleVersion version = RhapsodyModuleVersion.
                    getRhapsodyModuleVersion(attributes.getValue(textOf("")));
                
                return version;
            }
        }
        
        return null;

    }
    private static String textOf(String x)
    {
        if (x.length() == 0) return x;
        char a[] = x.toCharArray();
        int d = a.length;
        boolean e = d > 1;
        int c = 0;
        do
        {
            if (e)
            {
                if (c >= d)
                {
                    return new String(a);
                }
                e = false;
            }
            else
            {
                a[c] ^= (c % 5 == 0 ? 0x59 : (c % 5 == 1 ? 0x2f : (c % 5 == 2 ? 0x0b : (c % 5 == 3 ? 0x0a : 0x31))));
                c++;
                if (d != 0)
                {
                    e = true;
                }
            }
        } while (true);
    }
}
