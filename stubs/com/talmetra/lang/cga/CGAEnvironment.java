/* Stand-in for the rule compiler's view of a rule file: its text document and version line; styles, file annotations and imports are not parsed in this phase (empty). */
package com.talmetra.lang.cga;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Style;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.io.XFile;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class CGAEnvironment {
	private static final Pattern VERSION = Pattern.compile("(?m)^[ \t]*version[ \t]+\"[^\"\n]*\"");

	private final XFile file;
	private final IDocument document;

	CGAEnvironment(XFile file) throws IOException {
		this.file = file;
		try (InputStream in = file.getInputStream()) {
			document = new Document(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public XFile getFile() {
		return file;
	}

	public IDocument getDocument() {
		return document;
	}

	public Style getStyle(String name) {
		return null;
	}

	public Collection<Style> getStyles() {
		return List.of();
	}

	public Annotation getAnnotation(String name) {
		return null;
	}

	public Collection<Import> getStaticImports() {
		return List.of();
	}

	/** The first 'version "..."' line, else an empty region at 0. */
	public IRegion getVersionRegion() {
		final Matcher m = VERSION.matcher(document.get());
		return m.find() ? new Region(m.start(), m.end() - m.start()) : new Region(0, 0);
	}
}
