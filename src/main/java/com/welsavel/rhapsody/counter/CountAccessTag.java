package com.welsavel.rhapsody.counter;

// Marker type used to reach the private constructors of the access classes.
class
CountAccessTag {
}
