/* Stand-in for the procedural engine's output callbacks: streams for encoded output, models per piece, reports and stats. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.resources.IFile;

public interface IPRTDelegate {
	enum OpenMode {
	}

	enum ErrorHandling {
		NONE, FALLBACK
	}

	OutputStream createStream(String mimeType, AbstractCodecInfo.ContentType type, String name, OpenMode mode) throws IOException;

	boolean streamsAlwaysSeekable();

	void closeStream(OutputStream stream, int[] mediaSpecificInfo) throws IOException;

	void generateInit(GenerateJob job, EncoderOptionsList opts);

	void generateBegin(GenerateJob job);

	void generateEnd(GenerateJob job);

	void generateExit(GenerateJob job);

	void visitDerivable(GenerateJob job, MegaMap mm, IDerivable d);

	void addModel(GenerateJob job, int pieceIndex, long modelHandle, long occlusionSetKey, C3DBoundingBox bbox);

	void addReadAttributes(GenerateJob job, int pieceIndex, Set<String> attrs);

	IFile getSceneOrRuleFile();

	boolean useIntersector();

	Map<String, Object> cgaErrorAttributes(int line, int column, int start, int end, String msg);

	double getLayerCoord(int layerIndex, AbstractCallbacks.CoordSelector coord, double x, double y, double z);

	CEClient.Status cgaReportBool(int line, int column, String key, boolean value);

	CEClient.Status cgaReportFloat(int line, int column, String key, double value);

	CEClient.Status cgaReportString(int line, int column, String key, String value);

	CEClient.Status logStats(String name, int[] mediaSpecificInfo, AbstractCodecInfo.ContentType type, Map<String, Object> stats);
}
