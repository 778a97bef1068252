package com.welsavel.rhapsody.util;

 public abstract interface ConfigurationPasswordProtection$ClearTextConversionIgnore
{
  public abstract boolean isIgnored(String propertyName, String value);
}
