package com.welsavel.mapper;

/*package*/
class TypedValue
{
	/*package*/	int					kind;
	/*package*/	long				stamp;
	/*package*/	Object	value;
}
