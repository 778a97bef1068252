package com.welsavel.rhapsody.persistence;

/**
 * A class with no fields or methods beyond the default constructor.
 */
class EmptyHolder {}
