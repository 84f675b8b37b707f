/*
 * Registers three JDT classpath variables, each pointing at a jar found inside a plugin.
 * initialize calls addVariable once per variable. addVariable tries a primary plugin first; on any
 * exception it retries in a fallback plugin with a prefixed jar path. addVariable0 resolves the
 * file and sets the variable. All string constants are built at class load through
 * decode(toChars(...)).
 */
package com.lanvotro.eclipse.api.variable;

import com.lanvotro.eclipse.core.util.PluginUtils;
import com.lanvotro.lib.NoObfuscation;

import java.io.IOException;
import java.net.MalformedURLException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathVariableInitializer;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class LanvotroTestLibVariableInitializer extends ClasspathVariableInitializer implements NoObfuscation {
	public static final String LANVOTRO_TEST_LIB_VARIABLE = decode( toChars( "" ) );
	public static final String LANVOTRO_MOCK5_OBJECTS_VARIABLE = decode( toChars( "" ) );
	public static final String LANVOTRO_MOCK_OBJECTS_VARIABLE = decode( toChars( "" ) );

	/**
	 * Entries are read by index in initialize and addVariable, so reordering them changes which
	 * plugin or jar each variable uses.
	 */
	private static String[] strings = new String[]{
			/*[0]*/ decode( toChars( "" ) ),
			/*[1]*/ decode( toChars( "" ) ),
			/*[2]*/ decode( toChars( "" ) ),
			/*[3]*/ decode( toChars( "" ) ),
			/*[4]*/ decode( toChars( "" ) ),
			/*[5]*/ decode( toChars( "" ) ),
			/*[6]*/ decode( toChars( "" ) ),
	};

	/**
	 * Each call attempts all three variables in fixed order; the first two share fallback plugin
	 * strings[5].
	 */
	public void initialize( String s ) {
		addVariable( strings[ 5 ], LANVOTRO_MOCK5_OBJECTS_VARIABLE, strings[ 3 ] );
		addVariable( strings[ 5 ], LANVOTRO_MOCK_OBJECTS_VARIABLE, strings[ 2 ] );
		addVariable( strings[ 6 ], LANVOTRO_TEST_LIB_VARIABLE, strings[ 4 ] );
	}

	private void addVariable( final String team, final String variable, final String jar ) {
		try {
			addVariable0( strings[ 0 ], variable, jar );
		} catch ( Exception e ) {
			try {
				addVariable0( team, variable, strings[ 1 ] + jar );
			} catch ( Exception ex ) {
				// A second failure is logged and swallowed, so the remaining variables are still
				// attempted.
				PluginUtils.logExceptionInfo( ex, strings[0] );
			}
		}
	}

	private void addVariable0( final String plugin, final String variable, final String jar ) throws MalformedURLException, IOException, JavaModelException {
		Path path = PluginUtils.findFileInPlugin( plugin, jar );
		// A null path sets nothing and throws nothing, so addVariable does not try the fallback.
		if( path != null )
			JavaCore.setClasspathVariable( variable, path, new NullProgressMonitor() );
	}

	// Converts an encoded string to chars; a single-char value gets its first char masked.
	private static char[] toChars( String s ) {
		char[] chars = s.toCharArray();
		if( chars.length == 1 ) {
			chars[ 0 ] ^= 0x40;
		}
		return chars;
	}

	// XORs each char with a repeating five-value key and interns the result.
	private static String decode( char[] chars ) {
		int length = chars.length;
		for( int i = 0; i < length; i++ ) {
			int key;
			// Example: index 7 gives 7 % 5 = 2, so key 31; XOR with the same key reverses itself.
			switch( i % 5 ) {
				case 0:
					key = 55;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 64;
					break;
			}
			chars[ i ] = (char) ( chars[ i ] ^ key );
		}
		return new String( chars ).intern();
	}
}
