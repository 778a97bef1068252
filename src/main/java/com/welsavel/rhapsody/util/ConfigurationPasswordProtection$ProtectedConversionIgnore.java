package com.welsavel.rhapsody.util;

 public abstract interface ConfigurationPasswordProtection$ProtectedConversionIgnore
{
  public abstract boolean isIgnored(String propertyName, String value);
}
