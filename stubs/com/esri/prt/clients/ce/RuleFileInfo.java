/* Stand-in for the procedural engine's information about one compiled rule file (data as in AbstractRuleFileInfo), read
 * from the CGB alone (see the rule compiler, CGACompiler), plus its source file location and its imports. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.ITypedNode.CGAType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class RuleFileInfo extends AbstractRuleFileInfo {
	protected final List<ImportedRuleFile> imports = new ArrayList<>();
	/** This info ("") and the data of the imported files by prefix. */
	final Map<String, AbstractRuleFileInfo> parts = new HashMap<>();
	private int count;

	public RuleFileInfo(URI cgbURI) {
		super(cgbURI);
		parts.put("", this);
	}

	public void setCGAorVCGAURI(URI sourceURI) {
		locationURI = sourceURI;
	}

	public void setImports(Collection<ImportedRuleFile> imports) {
		this.imports.clear();
		this.imports.addAll(imports);
	}

	/** Reads a compiled rule file. */
	static RuleFileInfo read(URI cgb) throws IOException {
		final byte[] b;
		try (InputStream in = XFile.get(cgb).getInputStream()) {
			b = in.readAllBytes();
		}
		final RuleFileInfo info = new RuleFileInfo(cgb);
		new ClassReader(b).accept(info.new Reader(), ClassReader.SKIP_CODE);
		return info;
	}

	/** The entry "style$[prefix.]name" in the part of its prefix. */
	private CGAEntry entry(String member, CGAType type, boolean rule, List<CGAAnnot> annotations) {
		final int sep = member.indexOf(CGACommon.STYLE_SEP), dot = member.lastIndexOf('.');
		final CGAEntry e = new CGAEntry(member.substring(0, sep), member.substring(sep + 1), type, true, annotations.removeIf(a -> a.name().equals("_$ROOT")), count++);
		e.getAnnotations().addAll(annotations);
		final AbstractRuleFileInfo p = parts.computeIfAbsent(dot < 0 ? "" : member.substring(sep + 1, dot), k -> new AbstractRuleFileInfo(null) {});
		(rule ? p.getRules() : p.getAttributes()).add(e);
		return e;
	}

	/** Collects an annotation's arguments ("$index" = positional). */
	private static AnnotationVisitor annotation(String desc, List<CGAAnnot> to) {
		final CGAAnnot a = new CGAAnnot(desc.substring(1, desc.length() - 1));
		to.add(a);
		return new AnnotationVisitor(Opcodes.ASM9) {
			@Override
			public void visit(String name, Object value) {
				a.getArguments().add(new CGAAnnotArgument(name.startsWith("$") ? null : name, value));
			}
		};
	}

	private class Reader extends ClassVisitor {
		Reader() {
			super(Opcodes.ASM9);
		}

		@Override
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			return annotation(desc, getAnnotations());
		}

		@Override
		public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
			final CGAType t = CGAType.of(desc);
			final CGAEntry e = entry(name, t, false, new ArrayList<>());
			e.value = t == CGAType.BOOL && value != null ? (Object) ((Integer) value != 0) : value;
			return new FieldVisitor(Opcodes.ASM9) {
				@Override
				public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
					return annotation(desc, e.getAnnotations());
				}

				@Override
				public void visitEnd() {
					final CGAAnnot v = find(e.getAnnotations(), "_$VALUE");
					if (v != null) {
						e.getAnnotations().remove(v);
						e.value = Array.newInstance(t.toType().getDefaultValue().getClass().getComponentType(), v.getArguments().size());
						for (int i = 0; i < v.getArguments().size(); i++)
							Array.set(e.value, i, v.getArguments().get(i).value());
					}
				}
			};
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			if (name.startsWith("<"))
				return null;
			final List<CGAAnnot> annotations = new ArrayList<>();
			final Type[] types = Type.getArgumentTypes(desc);
			final List<String> names = new ArrayList<>();
			return new MethodVisitor(Opcodes.ASM9) {
				@Override
				public void visitParameter(String n, int access) {
					names.add(n);
				}

				@Override
				public AnnotationVisitor visitAnnotation(String d, boolean visible) {
					return annotation(d, annotations);
				}

				@Override
				public void visitEnd() {
					final CGAEntry e = entry(name, CGAType.SHAPE, true, annotations);
					for (int i = 0; i < types.length; i++)
						e.getParameters().add(new CGAParameter(names.get(i), CGAType.of(types[i].getDescriptor())));
				}
			};
		}

		@Override
		public void visitEnd() {
			final CGAAnnot s = find(getAnnotations(), "_$STYLES");
			for (int i = 0; s != null && i + 2 < s.getArguments().size(); i += 3) {
				final String parent = s.getArguments().get(i + 2).sval;
				parts.computeIfAbsent(s.getArguments().get(i).sval, k -> new AbstractRuleFileInfo(null) {}).addStyle(s.getArguments().get(i + 1).sval,
						parent.isEmpty() ? null : parent);
			}
		}
	}
}
