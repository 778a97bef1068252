/*
 * Converts selected properties of a Configuration between encrypted and clear text using an
 * Encryptor. Each metaData entry other than "-" is parsed by ConfigurationPropertyMetaData, and
 * only entries whose data type is 16 are processed, unless an ignore callback excludes the
 * property. The caller's Configuration is never modified: the first conversion copies it and later
 * ones write to that copy, so the result is either the original or one shared copy.
 */
package com.welsavel.rhapsody.util;

import com.welsavel.rhapsody.security.Encryptor;
import com.welsavel.rhapsody.security.EncryptorException;
import java.text.ParseException;

 public class ConfigurationPasswordProtection
{
  /**
   * Decides whether a value counts as encrypted and performs both directions; set once by the
   * constructor.
   */
  Encryptor encryptor;

  public ConfigurationPasswordProtection(Encryptor encryptor)
  {
     this.encryptor = encryptor;
  }

   public Configuration toClearText(Configuration configuration, String[] metaData)
     throws ParseException, EncryptorException
   {
     return toClearText(configuration, metaData, null);
  }

  /**
   * Decrypts only values the encryptor reports as encrypted, so clear values pass through
   * untouched. Example: with three such properties, the first decryptProperty call gets
   * firstChange true and returns a copy, setting cloned; the next two get false and update that
   * same copy in place.
   */
  public Configuration toClearText(Configuration configuration, String[] metaData, ClearTextConversionIgnore ignore)
     throws ParseException, EncryptorException
   {
       int guard = Configuration.guard;
     boolean cloned = false;

     for (int i = 0; i < metaData.length; i++)
     {
       if (!"-".equals(metaData[i]))
       {
         ConfigurationPropertyMetaData cpmd = new ConfigurationPropertyMetaData(metaData[i]);

         if (16 == cpmd.getPropertyDataType()) {
              // A nonzero guard bypasses the ignore callback, and the check at the loop's end then
              // stops after the first metaData entry.
              if ((!isClearTextIgnored(configuration, cpmd.getName(), ignore)) || (guard != 0)) {
 
               if (isValueEncrypted(configuration, cpmd.getName())) {
               // the configuration is copied before the first change only
               Configuration result = decryptProperty(configuration, cpmd.getName(), !cloned);

               if (result != configuration)
              {
                 cloned = true;
                 configuration = result;
               }
               }
           }
         }
       }
       if (guard != 0) {
         break;
       }
     }

     return configuration;
  }

  /**
   * Without a callback nothing is ignored; the callback sees the current value, which may be null.
   */
  private boolean isClearTextIgnored(Configuration configuration, String propName, ClearTextConversionIgnore ignore)
   {
     if (ignore == null) return false;
     return ignore.isIgnored(propName, configuration.get(propName));
  }

  /**
   * A missing property counts as not encrypted.
   */
  private boolean isValueEncrypted(Configuration configuration, String propName)
   {
     String value = configuration.get(propName);
     if (null == value) return false;
     return this.encryptor.isEncrypted(value);
  }

  /**
   * Returns the input unchanged when the property is absent; decryption runs before the copy is
   * made, so an EncryptorException leaves no partial copy behind.
   */
  private Configuration decryptProperty(Configuration configuration, String propName, boolean firstChange)
     throws EncryptorException
   {
     String value = configuration.get(propName);
     if (null != value)
     {
       String clearValue = this.encryptor.decrypt(value);
       if (firstChange)
       {
         configuration = new Configuration(configuration);
       }
       configuration.setProperty(propName, clearValue);
     }
     return configuration;
  }

   public Configuration toProtected(Configuration configuration, String[] metaData)
     throws ParseException, EncryptorException
   {
     return toProtected(configuration, metaData, null);
  }

  /**
   * Encrypts only values not already reported as encrypted, so running it twice does not encrypt a
   * value twice. A missing property also tests as not encrypted, but encryptProperty then returns
   * the configuration unchanged and cloned stays false.
   */
  public Configuration toProtected(Configuration configuration, String[] metaData, ProtectedConversionIgnore ignore)
     throws ParseException, EncryptorException
   {
       int guard = Configuration.guard;
     boolean cloned = false;

     for (int i = 0; i < metaData.length; i++)
     {
       if (!"-".equals(metaData[i]))
       {
         ConfigurationPropertyMetaData cpmd = new ConfigurationPropertyMetaData(metaData[i]);

         if (16 == cpmd.getPropertyDataType())
         {
           if ((!isProtectedIgnored(configuration, cpmd.getName(), ignore)) || (guard != 0))
           {
             if (!isValueEncrypted(configuration, cpmd.getName()))
             {
 
               Configuration result = encryptProperty(configuration, cpmd.getName(), !cloned);

               if (result != configuration)
               {
                 cloned = true;
                 configuration = result;
               }
             }
           }
         }
       }
       if (guard != 0) {
         break;
       }
     }
     return configuration;
  }

  /**
   * Same copy-on-first-change rule as decryptProperty; the encrypted result replaces the value
   * under the same name.
   */
  private Configuration encryptProperty(Configuration configuration, String propName, boolean firstChange)
     throws EncryptorException
   {
     String value = configuration.get(propName);
     if (null != value)
     {
       String clearValue = this.encryptor.encrypt(value);
       if (firstChange)
       {
         configuration = new Configuration(configuration);
       }
       configuration.setProperty(propName, clearValue);
     }
     return configuration;
  }

   private boolean isProtectedIgnored(Configuration configuration, String propName, ProtectedConversionIgnore ignore)
   {
     if (ignore == null) return false;
     return ignore.isIgnored(propName, configuration.get(propName));
  }

  /**
   * Lets callers keep chosen properties out of decryption, given each property's name and current
   * value.
   */
  public static abstract interface ClearTextConversionIgnore
  {
    public abstract boolean isIgnored(String propertyName, String value);
  }

  /**
   * Lets callers keep chosen properties out of encryption, given each property's name and current
   * value.
   */
  public static abstract interface ProtectedConversionIgnore
  {
    public abstract boolean isIgnored(String propertyName, String value);
  }
}
