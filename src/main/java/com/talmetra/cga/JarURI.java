/*
 * Parses URIs of the form scheme:inner!path?query#fragment into a chain, where inner is parsed
 * recursively into nestedURI, and toString rebuilds the string. Only text after the last '!'
 * supplies path, query and fragment. replaceInnermostURIWith copies each outer level and swaps out
 * the deepest one.
 */
package com.talmetra.cga;

public class JarURI {
	private String scheme; // may not be null for URIs parsed from a String _after_ the first level
	private String path;
	private String query = null;
	private String fragment = null;
	private JarURI nestedURI = null; // unnested == null
	
	/**
	 * E.g. jar:file:/a.rpk!/b.cga?x#y gives scheme jar, path /b.cga, query x, fragment y, and
	 * nested file:/a.rpk with path /a.rpk. A string with no ':' or an empty path throws
	 * IllegalArgumentException.
	 */
	public JarURI(String uri) {
		// determine: scheme
		int pos = uri.indexOf(':');
		if (pos < 0) {
			throw new IllegalArgumentException("No scheme found in URI " + uri);
		}
		scheme = uri.substring(0, pos);
		
		// determine inner path
		int pathSeparator, queryStart = -1;
		pathSeparator = uri.lastIndexOf('!');
		if (pathSeparator < 0) {
			pathSeparator = pos;
		}
		
		// determine fragment
		int end = uri.lastIndexOf('#');
		// A '#' or '?' before the last '!' belongs to the nested part and is left in it.
		if (end > pathSeparator) {
			fragment = uri.substring(end + 1);
		} else {
			end = uri.length();
		}
		
		// determine query
		queryStart = uri.lastIndexOf('?', end);
		if (queryStart > pathSeparator) {
			query = uri.substring(queryStart + 1, end);
			end = queryStart;
		}
		
		// determine path
		path = uri.substring(pathSeparator + 1, end);
		if (path.length() == 0) {
			throw new IllegalArgumentException("No path found in URI " + uri);
		}
		
		// outer URI or should we recurse
		if (pathSeparator > pos) {
			nestedURI = new JarURI(uri.substring(pos + 1, pathSeparator));
		}
	}
	
	public JarURI(String scheme, String path, String query, String fragment, JarURI nestedURI) {
		this.scheme = scheme;
		this.path = path;
		this.query = query;
		this.fragment = fragment;
		this.nestedURI = nestedURI;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (scheme != null && scheme.length() > 0) {
			sb.append(scheme).append(':');
		}
		if (nestedURI != null) {
			sb.append(nestedURI.toString()).append('!');
		}
		sb.append(path);
		if (query != null && query.length() > 0) {
			sb.append('?').append(query);
		}
		if (fragment != null && fragment.length() > 0) {
			sb.append('#').append(fragment);
		}
		return sb.toString();
	}
	
	/**
	 * With no nesting the argument itself is returned, so the innermost level is replaced, not
	 * merged.
	 */
	public JarURI replaceInnermostURIWith(JarURI newInnermost) {
		if (nestedURI != null) {
			return new JarURI(scheme, path, query, fragment, nestedURI.replaceInnermostURIWith(newInnermost));
		}
		return newInnermost;
	}
}
