package com.welsavel.rhapsody.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class IteratingElementDirectory {

	Set elementSet;
	
	// child vs. parent map
	HashMap parentMap;
	
	// parent vs. actual elements
	HashMap actualElementStrings;
	
	ArrayList iteratingElements;
	
	private String[] conflictedElements = { "", "" };
	
	/**
	 * Creates a new Directory with iteratable elements
	 *
	 */
	public IteratingElementDirectory( ) {
		elementSet = new HashSet( );
		parentMap = new HashMap( );
		actualElementStrings = new HashMap( );
		iteratingElements = new ArrayList( );
	}
	
	/**
	 * Adds the given element to the set
	 * @param iterateElement
	 */
	public void addElement( String iterateElement ) {
		if ( elementSet.contains( iterateElement ) )
			return;
		elementSet.add( iterateElement );
		iteratingElements.add( iterateElement );
		parentMap.put( iterateElement, findParent( iterateElement ) );
	}
	
	/**
	 * 
	 * @return the iterating element list
	 */
	public List getIteratingElements( ) {
		return iteratingElements;
	}

	
	
	/**
	 * Checks for block identifier '[]' and adds new block element[] if found
	 * @param blockElementVal
	 * @throws Exception 
	 */
	public String checkAttrAndAddElement( String blockElementVal ) throws Exception {

		StringTokenizer blockValTokenizer
							= new StringTokenizer( blockElementVal, "" );
		String theBlockElement = "", preBlockElement = null;
		String token = "";
		if ( blockValTokenizer.countTokens( ) == 1 )
			return blockElementVal;
		token = blockValTokenizer.nextToken( );
		do {
			if ( token.length( ) > 0 && token.charAt( 0 ) == ']' ) {
				throw new Exception (
						decode( "" )
									+ blockElementVal
									+ decode( "" )
									);
			}
			else if ( token.length( ) > 0
						&& token.charAt( token.length( ) - 1 ) == '[' ) {
				token = token.substring( 0, token.length( ) - 1 );
				if ( blockValTokenizer.hasMoreTokens( ) ) {
					String blockParamToken = blockValTokenizer.nextToken( );
					if ( blockParamToken.length( ) > 0
							&& blockParamToken.charAt( 0 ) == ']' ) {
						blockParamToken = blockParamToken.substring( 1, blockParamToken.length( ) );
						preBlockElement = blockParamToken;
					}
					else
						throw new Exception (
								decode( "" )
									+ blockElementVal
									+ decode( "" )
											);
				} else
					throw new Exception (
							decode( "" )
								+ blockElementVal
								+ decode( "" )
								);
			}
			else if ( blockValTokenizer.hasMoreTokens( ) ) {
				preBlockElement = blockValTokenizer.nextToken( );
			}
			
			
			if ( theBlockElement == null
					|| theBlockElement.length( ) == 0 ) {
				addElement( token );
				theBlockElement = token;
			} else {
				addElement( theBlockElement + token );
				theBlockElement = theBlockElement + token;
			}
			token = preBlockElement;
		}
		while ( blockValTokenizer.hasMoreTokens( ) );
		return theBlockElement + token;
	}

	
	/**
	 * Determines if the block elements are well nested, recording the first conflicting pair
	 * @return boolean
	 */
	public boolean isWellNested( ) {
		if ( iteratingElements == null || iteratingElements.size( ) == 0 )
			return true;
		Collections.sort( iteratingElements );
		for ( int iteratingElementsInd = 0; iteratingElementsInd < iteratingElements.size( );
															iteratingElementsInd++ ) {
			for ( int tempIndex = iteratingElementsInd + 1; tempIndex < iteratingElements.size( ); 
						tempIndex++ ) {
				if ( iteratingElementsInd != tempIndex
						&& hasSameParent( (String) iteratingElements.get( iteratingElementsInd ), 
									(String ) iteratingElements.get( tempIndex ) ) ) {
					conflictedElements[ 0 ] = (String) iteratingElements.get( iteratingElementsInd );
					conflictedElements[ 1 ] = (String) iteratingElements.get( tempIndex );
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 
	 * @return the conflicted elements
	 */
	public String[] getConflictedElements( ) {
		return conflictedElements;
	}
	
	/**
	 * Returns true if the given element is the last iterating element
	 * @param element
	 * @return boolean
	 */
	public boolean isLast( String element ) {
		if ( iteratingElements == null || iteratingElements.size( ) == 0 )
			return true;
		
		String lastBlock = (String)iteratingElements.get( iteratingElements.size( ) - 1 );;
		if ( lastBlock == null || lastBlock.length( ) == 0 ) {
			if ( element == null || element.length( ) == 0 )
				return true;
			else
				return false;
		}
		return lastBlock.equalsIgnoreCase( element );
	}
	
	/**
	 * Returns next iteratable element based on the existing order
	 * @param block
	 * @return element
	 */
	public String getChildFromWellNestedElements( String block ) {
		if ( block == null || block.length( ) == 0 ) {
			if ( iteratingElements.size( ) == 0 )
				return null;
			return (String) iteratingElements.get( 0 );
		}
		for( int iteratingElementInd = 0; iteratingElementInd < iteratingElements.size( ) - 1; 
																	iteratingElementInd++ ) {
			if ( block.equalsIgnoreCase( (String) iteratingElements.get( iteratingElementInd ) ) )
				return (String) iteratingElements.get( iteratingElementInd + 1 );
		}
		return null;
	}

	
	/**
	 * Returns true if given two elements are from same parent element
	 * @param element1
	 * @param element2
	 * @return true/false
	 */
	public boolean hasSameParent( String element1, String element2 ) {
		
		String parentExtracted1 = (String) parentMap.get( element1 );
		String parentExtracted2 = (String) parentMap.get( element2 );
		
		if ( parentExtracted1 == null || parentExtracted1.length( ) == 0 )
			if ( parentExtracted2 == null || parentExtracted2.length( ) == 0 )
				return true;
			else
				return false;
		else if ( parentExtracted2 == null || parentExtracted2.length( ) == 0 )
			return false;
		else 
			return parentExtracted1.equalsIgnoreCase( parentExtracted2 );
	}
	
	/**
	 * Adds the specified element value in order to process these by the block element
	 */
	public void setActualElementString ( String iteratableElement, String elementVal ) {
		String parentBlockElement = (String)parentMap.get( iteratableElement );
		
		if ( parentBlockElement == null || parentBlockElement.length( ) == 0 ) {
			actualElementStrings.put( iteratableElement, elementVal );
			return;
		}
		
		String existingParentValues = (String)actualElementStrings.get( parentBlockElement );
		if ( existingParentValues == null || existingParentValues.length( ) == 0 ) {
			actualElementStrings.put( iteratableElement, elementVal );
			return;
		}

		actualElementStrings.put( 
				iteratableElement, 
				existingParentValues + "" + elementVal );
	}
	
	/**
	 * Extracts immediate parent element for the iteratableElement from the elements set
	 * @param iteratableElement
	 * @return parent block element
	 */
	public String findParent( String iteratableElement ) {
		for ( int elementsInd = iteratingElements.size( ) - 1; elementsInd >= 0; elementsInd-- ) {
			String tempElement = (String) iteratingElements.get( elementsInd );
			if ( ! iteratableElement.equalsIgnoreCase( tempElement )
							&& iteratableElement.toLowerCase( )
										.startsWith( tempElement.toLowerCase( ) ) )
				return tempElement;
		}
		return null;
	}
	
	/**
	 * Extracts parent elements corresponding to the iteratableElement from the elements set
	 * @param iteratableElement
	 * @return parent block elements
	 */
	public ArrayList getAllParentElements( String iteratableElement ) {
		String parentElement = (String) parentMap.get( iteratableElement );
		if ( parentElement == null )
			return null;
		ArrayList parentElementList = new ArrayList( );
		while ( parentElement != null ) {
			parentElementList.add( parentElement );
			parentElement = (String) parentMap.get( parentElement );
		}
		return parentElementList;
	}
	
	
	
	/**
	 * Resolves the original element against the actual value of the iterating element
	 * or of its nearest matching parent
	 * @param iteratableElement
	 * @param originalElement
	 * @return resolved element string
	 */
	public String getActualFieldString( String iteratableElement, String originalElement ) {
		if ( iteratingElements == null || iteratingElements.size( ) == 0 )
			return originalElement;
		
		if ( iteratableElement == null || iteratableElement.length( ) == 0 )
			return null;
		if ( iteratingElementAttr( iteratableElement, originalElement ) ) {
			String iteratingElementVal = (String) actualElementStrings.get( iteratableElement );
			if ( iteratingElementVal == null || iteratingElementVal.length( ) == 0 )
				return null;
			return (iteratingElementVal + "" 
										+ getAttrPart( iteratableElement, originalElement ));
		} else {
			ArrayList parentElements = getAllParentElements( iteratableElement );
			if ( parentElements != null && parentElements.size( ) != 0 ) {
				for ( int parentInd = 0; parentInd < parentElements.size( ); parentInd++ ) {
					String parentElem = (String) parentElements.get( parentInd );
					if ( iteratingElementAttr( parentElem, originalElement ) ) {						
						String parentVal = (String) actualElementStrings.get( parentElem );
						if ( parentVal == null || parentVal.length( ) == 0 )
							return null;
						return (parentVal + "" 
										+ getAttrPart( parentElem, originalElement ));
					}
				}
				return originalElement;
			}
			else
				return originalElement;
		}
	}
	
	/**
	 * Returns true, no parent content exists for the iteratable element
	 * @param iteratableElement
	 * @return true/false
	 */
	public boolean parentContentExist( String iteratableElement ) {
		return ( (String) parentMap.get( iteratableElement ) ) == null;
	}
		
	/**
	 * Returns true if the value begins with element
	 * @param value
	 * @return true/false
	 */
	public boolean iteratingElementAttr( String value ) {
		for ( int iterateElementInd = 0; 
						iterateElementInd < iteratingElements.size( ); iterateElementInd++ ) {
			String iterateElement = (String) iteratingElements.get( iterateElementInd );
			if ( value.toLowerCase( ).startsWith( iterateElement.toLowerCase( ) ) )
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the value begins with element
	 * @param iterateElement
	 * @param value
	 * @return true/false
	 */
	public boolean iteratingElementAttr( String iterateElement, String value ) {
		if ( iterateElement == null || iterateElement.length( ) == 0 )
			return false;
		return value.toLowerCase( ).startsWith( iterateElement.toLowerCase( ) );
	}
	
	/**
	 * Removes the part(substring) of the parent element
	 * @param iteratableElement
	 * @return substring
	 */
	public String getAttrPart( String iteratableElement ) {
		String parentElement = (String) parentMap.get( iteratableElement );
		if ( parentElement == null || parentElement.length( ) == 0 )
			return iteratableElement;
		return iteratableElement.substring(
										parentElement.length( ) + 1 );
	}

	
	/**
	 * Removes the part of the parent
	 * @param parentElement
	 * @param elementValue
	 * @return substring
	 */
	public String getAttrPart( String parentElement, String elementValue ) {
		
		if ( parentElement.equalsIgnoreCase( elementValue ) )
			return null;
			
		if ( elementValue.toLowerCase( ).startsWith( parentElement.toLowerCase( ) ) )
			return elementValue.substring(
									parentElement.length( ) + 1 );
		return null;
	}
	
	/**
	 * @param args
	 */
	public static void main( String[ ] args ) {
		IteratingElementDirectory iteratingDir = new IteratingElementDirectory( );
		try {
			String blockElementParsedVal = iteratingDir.checkAttrAndAddElement( decode( "" ) );
			System.out.println( decode( "" ) + blockElementParsedVal );
			blockElementParsedVal = iteratingDir.checkAttrAndAddElement( decode( "" ) );
			System.out.println( decode( "" ) + blockElementParsedVal );
			for ( int i = 0; i < iteratingDir.iteratingElements.size( ); i++ )
				System.out.println( (String) iteratingDir.iteratingElements.get( i ) );
			System.out.println( iteratingDir.isWellNested( ) );
		} catch ( Exception e ) {
			e.printStackTrace( );
		}
		
	}

	// Recovers an encoded string literal by XOR-ing each character with a rotating key
	private static String decode( String encoded ) {
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray( );
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch ( i % 5 ) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 95;
					break;
			}
			chars[ i ] = (char) ( chars[ i ] ^ key );
			i++;
		} while ( i < length );
		return new String( chars );
	}

}
