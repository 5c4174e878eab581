/*
 * Stand-in for the rule compiler proper: writes a parsed rule file, and under their prefixes the files it imports, as a
 * class file (ASM). Class annotations: the file's annotations, _$VERSION, _$STYLES (prefix, style, parent or "" ...)
 * and _$IMPORTS (prefix, path relative to the main file's folder, the imported file's styles joined by ';' ...); an
 * attr is a static field "style$[prefix.]name" of its type (a literal scalar default as its constant value, a literal
 * array in a _$VALUE annotation), a rule a static method "style$[prefix.]name" with its parameters and a line-number
 * table, loading the string literals of each line; <clinit> loads those of the other definitions. Annotations keep
 * their names ("L@Range;") and arguments (key or "$index" = value); _$ROOT marks a rule no other rule invokes.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Import;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class CGACompiler implements Opcodes {
	private final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
	/** The main file ("") and the imported ones by prefix. */
	private final Map<String, CGAEnvironment> parts = new LinkedHashMap<>();
	private final List<String> imports = new ArrayList<>();
	private final File folder;

	/** The class file; an IOException tells the first error of the file or of one it imports. */
	static byte[] compile(CGAEnvironment env) throws IOException {
		return new CGACompiler(env).cw.toByteArray();
	}

	private CGACompiler(CGAEnvironment env) throws IOException {
		folder = XFile.getFile(env.getFile()).getParentFile();
		collect(env, "", new HashSet<>(Set.of(env.getFile())));
		final String name = env.getFile().getName();
		cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER, name.substring(0, name.lastIndexOf('.')), null, "java/lang/Object", null);
		cw.visitSource(name, null);
		if (env.version != null)
			annotation(cw.visitAnnotation("L_$VERSION;", true), List.of(env.version));
		for (Annotation a : env.getAnnotations())
			annotation(cw.visitAnnotation("L" + a.name + ";", true), a);
		final List<String> styles = new ArrayList<>();
		parts.forEach((p, e) -> e.getStyles().forEach(s -> Collections.addAll(styles, p, s.getName(), s.parent == null ? "" : s.parent.getName())));
		annotation(cw.visitAnnotation("L_$STYLES;", true), styles);
		annotation(cw.visitAnnotation("L_$IMPORTS;", true), imports);
		final List<Object[]> others = new ArrayList<>();
		parts.forEach((p, e) -> members(p, e, others));
		if (!others.isEmpty()) {
			final MethodVisitor mv = code(cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null), others);
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
	}

	private void collect(CGAEnvironment env, String prefix, Set<XFile> open) throws IOException {
		if (env.error != null)
			throw new IOException(env.getFile().getName() + ", " + env.error);
		parts.put(prefix, env);
		for (Import i : env.getStaticImports()) {
			final XFile f = i.getFile();
			if (f == null || !open.add(f))
				throw new IOException(env.getFile().getName() + ": cannot import \"" + i.path + "\"");
			final CGAEnvironment ie = new CGAEnvironment(f);
			final String p = prefix.isEmpty() ? i.prefix : prefix + '.' + i.prefix;
			final List<String> styles = new ArrayList<>();
			ie.getStyles().forEach(s -> styles.add(s.getName()));
			Collections.addAll(imports, p, folder.toPath().relativize(XFile.getFile(f).toPath()).toString().replace(File.separatorChar, '/'), String.join(";", styles));
			collect(ie, p, open);
			open.remove(f);
		}
	}

	private void members(String prefix, CGAEnvironment env, List<Object[]> others) {
		for (Definition d : env.definitions) {
			final String member = d.style.getName() + CGACommon.STYLE_SEP + (prefix.isEmpty() ? "" : prefix + '.') + d.getName();
			if (d.kind == Definition.ATTR) {
				final Object v = CGAEnvironment.value(d.value);
				final Object cv = v instanceof Boolean b ? (Object) (b ? 1 : 0) : v != null && !v.getClass().isArray() ? v : null;
				final FieldVisitor fv = cw.visitField(ACC_PUBLIC | ACC_STATIC | (cv != null ? ACC_FINAL : 0), member, CGAEnvironment.type(d.value, v).descriptor, null, cv);
				if (v != null && cv == null) {
					final List<Object> l = new ArrayList<>();
					for (int i = 0; i < Array.getLength(v); i++)
						l.add(Array.get(v, i));
					annotation(fv.visitAnnotation("L_$VALUE;", true), l);
				}
				for (Annotation a : d.getAnnotations().values())
					annotation(fv.visitAnnotation("L" + a.name + ";", true), a);
				fv.visitEnd();
			}
			if (d.kind != Definition.RULE) {
				others.add(new Object[] { env, d });
				continue;
			}
			final StringBuilder desc = new StringBuilder("(");
			for (String[] p : d.params)
				desc.append(CGAEnvironment.type(p[0]).descriptor);
			final MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, member, desc + ")V", null, null);
			for (String[] p : d.params)
				mv.visitParameter(p[1], 0);
			for (Annotation a : d.getAnnotations().values())
				annotation(mv.visitAnnotation("L" + a.name + ";", true), a);
			final Pattern call = Pattern.compile("(?<![\\w.])" + Pattern.quote(d.getName()) + "\\b");
			if (env.definitions.stream().noneMatch(o -> o != d && o.kind == Definition.RULE && call.matcher(o.value).find()))
				mv.visitAnnotation("L_$ROOT;", true).visitEnd();
			code(mv, List.<Object[]> of(new Object[] { env, d }));
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
	}

	/** Per source line of the definitions ({env, definition}): its line number, a NOP, and ldc/pop of each string literal. */
	private static MethodVisitor code(MethodVisitor mv, List<Object[]> defs) {
		mv.visitCode();
		for (Object[] ed : defs)
			for (int[] l : ((Definition) ed[1]).lines) {
				final Label label = new Label();
				mv.visitLabel(label);
				mv.visitLineNumber(l[0], label);
				mv.visitInsn(NOP);
				for (Matcher m = CGAEnvironment.STRING.matcher(((CGAEnvironment) ed[0]).code).region(l[1], l[2]); m.find();) {
					mv.visitLdcInsn(TextUtilities.unescapeAsSourceString(m.group().substring(1, m.group().length() - 1)));
					mv.visitInsn(POP);
				}
			}
		return mv;
	}

	private static void annotation(AnnotationVisitor av, Annotation a) {
		for (int i = 0; i < a.params.size(); i++)
			av.visit(a.params.get(i).key != null ? a.params.get(i).key : "$" + i, a.params.get(i).value);
		av.visitEnd();
	}

	private static void annotation(AnnotationVisitor av, List<?> values) {
		for (int i = 0; i < values.size(); i++)
			av.visit("$" + i, values.get(i));
		av.visitEnd();
	}
}
