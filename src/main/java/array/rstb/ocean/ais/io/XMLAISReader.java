/*
 * Loads AIS messages from an XML file whose root element is "aisdata" and whose "aismessage"
 * children each hold one message as named child elements. Message types 1 to 3 become Position
 * records and type 5 becomes a Ship record. All records go into one ShipList, which is handed to
 * notifyShipDataRead after the whole file is read. The file is found through a VirtualDir built in
 * the constructor, so a zip archive is searched inside and a plain file is looked up in its parent
 * directory.
 */
package array.rstb.ocean.ais.io;

import array.rstb.ocean.ais.datamodel.AISConstants;
import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.datamodel.ShipList;

import com.bc.ceres.core.ProgressMonitor;
import com.bc.ceres.core.SubProgressMonitor;
import com.bc.ceres.core.VirtualDir;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;

import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.dataop.downloadable.XMLSupport;
import org.esa.snap.core.util.SystemUtils;
import org.esa.snap.engine_utilities.util.ZipUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class XMLAISReader implements AISReader {

	private final File inputFile;
	private final VirtualDir dir;
	/**
	 * Holds the parsed document after read and is replaced on each call.
	 */
	private Document xmlDoc;

	private static final String aisdata = "aisdata";
	private static final String aismessage = "aismessage";
	/**
	 * Parses the date_time text of each message; the format object belongs to this reader
	 * instance.
	 */
	private final DateFormat dateFormat = ProductData.UTC.createDateFormat("yyyyMMdd_HHmmss");

	private static final String date_timeStr = "date_time";
	private static final String millisecondsStr = "milliseconds";
	private static final String msg_typeStr = "msg_type";
	private static final String mmsiStr = "mmsi";
	private static final String imoStr = "imo";
	private static final String callsignStr = "callsign";
	private static final String vessel_nameStr = "vessel_name";
	private static final String ship_typeStr = "ship_type";
	private static final String dim_to_bowStr = "dim_to_bow";
	private static final String dim_to_sternStr = "dim_to_stern";
	private static final String dim_to_portStr = "dim_to_port";
	private static final String dim_to_starboardStr = "dim_to_starboard";
	private static final String eta_monthStr = "eta_month";
	private static final String eta_dayStr = "eta_day";
	private static final String eta_hourStr = "eta_hour";
	private static final String eta_minuteStr = "eta_minute";
	private static final String destinationStr = "destination";
	private static final String countryStr = "country";
	private static final String regionStr = "region";
	private static final String nav_statusStr = "nav_status";
	private static final String rotStr = "rot";
	private static final String sogStr = "sog";
	private static final String lonStr = "lon";
	private static final String latStr = "lat";
	private static final String courseStr = "course";
	private static final String headingStr = "heading";


	/**
	 * A zip file is itself opened as the virtual directory; any other file makes its parent
	 * directory the one searched.
	 */
	public XMLAISReader(File file) {
		inputFile = file;
		if (ZipUtils.isZip(file)) {
			dir = VirtualDir.create(file);
		} else {
			dir = VirtualDir.create(file.getParentFile());
		}
	}
	
	/**
	 * Reads every aismessage element into a ShipList and then reports the list. The first 25
	 * progress units cover reading and the other 75 go to notifyShipDataRead, and pm.done runs
	 * even when the file is rejected.
	 */
	@Override
	public void read(Constraints constraints, ProgressMonitor pm) throws IOException {
		try {
			pm.beginTask("Importing AIS data", 100);
			xmlDoc = XMLSupport.LoadXML(findDataFile(dir, inputFile, ".xml"));
			Element root = xmlDoc.getRootElement();
			// A wrong root name, or no aismessage children, aborts the whole read with
			// IOException, unlike errors in single messages.
			if (root == null || !root.getName().equals(aisdata)) {
				throw new IOException("No AIS data found in XML");
			}
			List<Element> aisMsgList = root.getChildren(aismessage);
			if (aisMsgList == null || aisMsgList.isEmpty()) {
				throw new IOException("No AIS data found in XML");
			}
			ShipList shipList = new ShipList();
			ProgressMonitor readMonitor = SubProgressMonitor.create(pm,25);
			readMonitor.beginTask("Reading AIS file", aisMsgList.size());
			for(Element aisElem: aisMsgList) {
				try {
					// A missing child element makes getChild return null and throws
					// NullPointerException, and bad number or date text also throws. The catch
					// below skips only that message, with no worked tick.
					int msgType = getInt(aisElem, msg_typeStr);
					if (msgType == 1 || msgType == 2 || msgType == 3) {
						Position pos = new Position();
						pos.setMMSI(getInt(aisElem, mmsiStr));
						pos.setTime(getTime(aisElem));
						pos.setGeoPos(new GeoPos(getDouble(aisElem, latStr), getDouble(aisElem, lonStr)));
						// course, heading and sog are read as decimals and truncated to short,
						// e.g. 87.9 becomes 87.
						pos.setCourse((short) getDouble(aisElem, courseStr));
						pos.setHeading((short) getDouble(aisElem, headingStr));
						pos.setSpeedOnGround((short) getDouble(aisElem, sogStr));
						shipList.add(pos);
					} else if (msgType == 5) {
						Ship ship = new Ship();
						ship.setMMSI(getInt(aisElem, mmsiStr));
						ship.setIMO(getInt(aisElem, imoStr));
						ship.setCallSign(getString(aisElem, callsignStr));
						ship.setShipName(getString(aisElem, vessel_nameStr));
						ship.setShipType((short) getInt(aisElem, ship_typeStr));
						ship.setLength(getInt(aisElem, dim_to_bowStr), getInt(aisElem, dim_to_sternStr));
						ship.setWidth(getInt(aisElem, dim_to_portStr), getInt(aisElem,dim_to_starboardStr));
						shipList.add(ship);
					}
					// Type 4 is skipped without a log entry; types above 5 are only logged by
					// their MSG_TYPE name.
					if (msgType > 5) {
						SystemUtils.LOG.warning("Unhandled MsgType " + msgType + " : " + AISConstants.MSG_TYPE[msgType]);
					}
					readMonitor.worked(1);
				} catch (NumberFormatException | ParseException | NullPointerException e) {
					SystemUtils.LOG.warning("Unable to read aisMessage " + e.getMessage());
				}
			}
			readMonitor.done();
			notifyShipDataRead(shipList, SubProgressMonitor.create(pm, 75));
		} finally {
			pm.done();
		}
	}
	

	@Override
	public void extract(Constraints constraints, File outputFile, ProgressMonitor pm)
			throws IOException {
	}
	
	/**
	 * A date_time text that does not match dateFormat throws ParseException, which read catches
	 * for that one message.
	 */
	private ProductData.UTC getTime(Element aisElem) throws ParseException {
		String time = getString(aisElem, date_timeStr);
		return ProductData.UTC.parse(time, dateFormat);
	}

	/**
	 * A missing child throws NullPointerException, and non-integer text throws
	 * NumberFormatException; getText is not trimmed, so text with surrounding spaces also throws.
	 */
	private static int getInt(Element aisElem, String name) {
		Element elem = aisElem.getChild(name);
		return Integer.parseInt(elem.getText());
	}
	/**
	 * A missing child or text that is not a number throws, as in getInt.
	 */
	private static double getDouble(Element aisElem, String name) {
		Element elem = aisElem.getChild(name);
		return Double.parseDouble(elem.getText());
	}
	/**
	 * Returns the element text unchanged; a missing child throws NullPointerException.
	 */
	private static String getString(Element aisElem, String name) {
		Element elem = aisElem.getChild(name);
		return elem.getText();
	}

}
