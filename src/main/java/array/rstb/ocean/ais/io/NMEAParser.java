/*
 * Turns AIS NMEA sentences into AISRecord objects and drops any record outside the Constraints'
 * area or time window. Position reports become Position, extended class B reports become
 * PositionBExtended, aid-to-navigation reports become AtoN, and static data becomes Ship. Single
 * lines, fragment groups and items already decoded by a stream are parsed by the library's
 * AisNmeaMessage, and all of them end in the AisMessage overload of process. The decode method
 * takes a separate route through the Vdm and Messages decoders into its own process overload.
 * Lines that start with '!' are first rewritten by getExactEarthFormat, which moves a trailing
 * time field into a leading tag block.
 */
package array.rstb.ocean.ais.io;

import array.rstb.ocean.ais.datamodel.AISConstants;
import array.rstb.ocean.ais.datamodel.AISRecord;
import array.rstb.ocean.ais.datamodel.AtoN;
import array.rstb.ocean.ais.datamodel.GeoPosUtils;
import array.rstb.ocean.ais.datamodel.Position;
import array.rstb.ocean.ais.datamodel.PositionBExtended;
import array.rstb.ocean.ais.datamodel.Ship;
import array.rstb.ocean.ais.io.aisdecoder.Message1;
import array.rstb.ocean.ais.io.aisdecoder.Message2;
import array.rstb.ocean.ais.io.aisdecoder.Message24;
import array.rstb.ocean.ais.io.aisdecoder.Message3;
import array.rstb.ocean.ais.io.aisdecoder.Message4;
import array.rstb.ocean.ais.io.aisdecoder.Message5;
import array.rstb.ocean.ais.io.aisdecoder.Message6;
import array.rstb.ocean.ais.io.aisdecoder.Message7;
import array.rstb.ocean.ais.io.aisdecoder.Messages;
import array.rstb.ocean.ais.io.aisdecoder.Vdm;

import au.gov.amsa.ais.AisMessage;
import au.gov.amsa.ais.AisNmeaBuffer;
import au.gov.amsa.ais.AisNmeaMessage;
import au.gov.amsa.ais.Timestamped;
import au.gov.amsa.ais.message.AisAidToNavigation;
import au.gov.amsa.ais.message.AisPosition;
import au.gov.amsa.ais.message.AisPositionBExtended;
import au.gov.amsa.ais.message.AisShipStaticA;
import au.gov.amsa.ais.rx.Streams;
import au.gov.amsa.util.nmea.NmeaMessage;

import com.google.common.base.Optional;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.util.SystemUtils;
import org.joda.time.DateTime;

public class NMEAParser {

	/**
	 * Matches a whole line that begins with "$PGHP", with an optional tag block between two
	 * backslashes in front of it.
	 */
	private static final Pattern pghpPattern = Pattern.compile("^(\\\\.*\\\\)?\\$PGHP.*$");
	/**
	 * Area and time filter passed to every process call; a null value skips both the area and the
	 * time checks.
	 */
	private final AISReader.Constraints constraints;

	public NMEAParser(AISReader.Constraints constraints) {
		this.constraints = constraints;
	}	
	
	/**
	 * Gets the fragment count from the digit that starts the second comma field, e.g.
	 * "!AIVDM,2,1,..." gives 2. A line that starts with a backslash tag block is first cut at its
	 * first '!', and a line of any other form counts as 1.
	 */
	public static int numFragments(String line) {
		if(line.startsWith("!")) {
			return checkSecondField(line);
		} else if(line.startsWith("\\")) {
			String newLine = line.substring(line.indexOf('!'));
			return checkSecondField(newLine);
		} 
		return 1;
	}
	
	private static int checkSecondField(String line) {
		// Empty fields are kept as tokens, so blank fields such as the empty one in ",1,1,,B,"
		// still count toward the field total.
		String[] items = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, ",");
		if(items.length > 2) {
			// Only the first character is read; a non-digit there throws NumberFormatException to
			// the caller.
			return Integer.valueOf(items[1].substring(0,1));
		} 
		return 1;
	}

	/**
	 * A '!' line goes through getExactEarthFormat, so the time after its checksum is put in a
	 * leading "\c:...\" tag block before the library parses it; failures are logged and give null.
	 * A line of any other form that fails is dropped silently with null.
	 */
	public AISRecord parse(String line) {
		if (line.startsWith("!")) {
			final EEFormat ee = getExactEarthFormat(line);

			try {
				AisNmeaMessage nmea = new AisNmeaMessage(ee.eeFormat);
				return process(ee.eeFormat, nmea.getMessage(), nmea.getTime(), constraints);
			} catch (Throwable e) {
				SystemUtils.LOG.warning("Unable to parse AIS " + e.getMessage() + "  " + line);
				return null;
			}
		}
		try {
			AisNmeaMessage nmea = new AisNmeaMessage(line);
			return process(line, nmea.getMessage(), nmea.getTime(), constraints);
		} catch (Throwable t) {
			// ignore
			return null;
		}
	}
	
	/**
	 * Joins the fragments of one multi-sentence message. Each line, rewritten as in the
	 * single-line parse when it starts with '!', goes into a buffer of up to 4 fragments. Only the
	 * Optional from the last add is used, so the fragment that completes the group must be the
	 * last line.
	 */
	public AISRecord parse(String[] lines) {
		try {
			AisNmeaBuffer buffer = new AisNmeaBuffer(4);
			Optional<List<NmeaMessage>> list = null;
			for(String line: lines) {
				if (line.startsWith("!")) {
					final EEFormat ee = getExactEarthFormat(line);
					list = buffer.add(new AisNmeaMessage(ee.eeFormat).getNmea());
				} else {
					list = buffer.add(new AisNmeaMessage(line).getNmea());
				}
			}
			// An absent list means the buffer is still waiting for fragments, so the message is
			// dropped.
			if(!list.isPresent()) return null;
			// The joined NmeaMessage's toLine text becomes the raw line given to process, and the
			// type 24/27 branch decodes that line again.
			Optional<NmeaMessage> nmeaMsg = AisNmeaBuffer.concatenateMessages(list.get());
			if(!nmeaMsg.isPresent()) return null;
			NmeaMessage nmeaMessage = nmeaMsg.get();
			AisNmeaMessage nmea = new AisNmeaMessage(nmeaMessage);
			return process(nmeaMessage.toLine(), nmea.getMessage(), nmea.getTime(), constraints);
		} catch (Throwable t) {
			// Only the first line is logged, to identify the group.
			SystemUtils.LOG.severe("Unable to parse AIS msg: " + t.getMessage() + "  " + lines[0]);
			return null;
		}
	}

	/**
	 * Decodes with Vdm and Messages instead of the library. ee.line is the sentence as received,
	 * and ee.time is read as whole seconds and scaled to the milliseconds process expects, e.g.
	 * "1363497742" becomes 1363497742000.
	 */
	public AISRecord decode(EEFormat ee) {
		try {
			Vdm vdm_message = new Vdm();
			vdm_message.add(ee.line);
			Messages msg = createMessage(vdm_message.msgid());
			// An id with no decoder in createMessage gives null without any logging.
			if(msg == null) return null;
			msg.parse(vdm_message.sixbit());
			return process(ee.line, msg, Long.valueOf(ee.time) * 1000, constraints);
		} catch (Exception e) {
			SystemUtils.LOG.severe("Unhandled AIS msg: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Maps ids 1 to 7 to their decoder objects; any other id returns null.
	 */
	private static Messages createMessage(int id) {
		switch (id) {
		case 1: return new Message1();
		case 2: return new Message2();
		case 3: return new Message3();
		case 4: return new Message4();
		case 5: return new Message5();
		case 6: return new Message6();
		case 7: return new Message7();
		}		
		return null;
	}
	
	/**
	 * Takes items already decoded by the library stream. An item whose message could not be
	 * decoded is absent and gives null, and runtime errors are logged and give null.
	 */
	public AISRecord parse(Streams.TimestampedAndLine<AisMessage> line) {
		try {
			final Optional<Timestamped<AisMessage>> msg = line.getMessage();
			if(!msg.isPresent()) return null;
			final Timestamped<AisMessage> m = msg.get();
			final String lineStr = line.getLine();
			return process(lineStr, m.message(), m.time(), constraints);
		} catch (RuntimeException e) {
			SystemUtils.LOG.severe("-------------- ERROR: " + e.getMessage());
		}
		return null;
	}

	// !ANVDM,1,1,,B,B5NMUJ0T6cT@mm:S9dE2wrq5oP06,0*35,c:1363497742*20
	private static class EEFormat {
		/**
		 * line is the sentence as received, eeFormat is the same sentence behind a "\c:<time>*0\"
		 * tag block, and time is the extracted text, which decode reads as seconds.
		 */
		String line, eeFormat, time;

		EEFormat(String line, String eeformat, String time) {
			this.line = line;
			this.eeFormat = eeformat;
			this.time = time;
		}
	}

	/**
	 * Takes the time from the fields after the checksum's '*', the first one. If the first such
	 * field is not an integer, the next field is used instead, cut at its own comma. A "c:" prefix
	 * and a "*hh" suffix of the time are dropped. The line must contain a '*', or substring throws.
	 */
	public static EEFormat getExactEarthFormat(String line) {
		// On the sample above: star points at "*35", ending is "*35,c:1363497742*20", comma is 3
		// and time is "c:1363497742*20", which is later cut to "1363497742".
		int star = line.indexOf('*');
		// The ending starts at the checksum's '*', so comma + 1 skips the two checksum digits and
		// the separator.
		final String ending = line.substring(star, line.length());
		int comma = ending.indexOf(',');
		String time = ending.substring(comma + 1, ending.length());
		// With further fields after the time, e.g. ending "*35,abc,123,x", the first field "abc"
		// is not an integer, so "123" is taken from the next field.
		if (time.contains(",")) {
			String tmp = time;
			time = tmp.substring(0, tmp.indexOf(','));
			if (!isInteger(time)) {
				time = tmp.substring(tmp.indexOf(',') + 1, tmp.length());
				if (time.contains(",")) {
					time = time.substring(0, time.indexOf(','));
				}
			}
		}
		time = StringUtils.substringBefore(StringUtils.removeStart(time, "c:"), "*");
		// star + comma is an index into line, so the cut keeps the sentence through the checksum
		// digits and drops everything after them.
		return new EEFormat(line, "\\c:" + time + "*0\\" + line.substring(0, star + comma), time);
	}

	/**
	 * Accepts an optional leading minus followed only by ASCII digits, so "", "-" and "1.5" give
	 * false. Length is not limited, so digit strings too large for int or long still give true.
	 */
	public static boolean isInteger(String str) {
		if (str == null) {
			return false;
		}
		int length = str.length();
		if (length == 0) {
			return false;
		}
		int i = 0;
		if (str.charAt(0) == '-') {
			if (length == 1) {
				return false;
			}
			i = 1;
		}
		for (; i < length; i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	private static boolean isPghp(String line) {
		// A null line never counts as a PGHP line.
		return (line == null) ? false : pghpPattern.matcher(line).matches();
	}
	
	/**
	 * Maps a library-decoded message to a record by its type id. The position and AtoN branches
	 * need a non-null time and must pass withinLocation and withinTime. The static branches skip
	 * both filters. Ignored types, rejections and exceptions all give null.
	 */
	private static AISRecord process(String lineStr, AisMessage msg, Long time, AISReader.Constraints constraints) {
		final int msgType = msg.getMessageId();
		try {
		switch (msgType) {
		default:
			break;
		case 0:
			return null;
		case 1: // Position Report Class A
		case 2: // Position Report Class A
		case 3: // Position Report Class A
		case 18: { // Standard Posn Rep Class B
			AisPosition aisPos = (AisPosition) msg;
			if(time == null) return null;
			Double lat = aisPos.getLatitude();
			Double lon = aisPos.getLongitude();
			if (!withinLocation(lat, lon, constraints)) {
				return null;
			}

			Position pos = new Position();
			int mmsi = aisPos.getMmsi();
			// Any MMSI below 100 drops the whole report.
			if(mmsi < 100) return null;
			pos.setMMSI(mmsi);
			// time is epoch milliseconds; the record's MJD, read later for the time filter, comes
			// from this UTC value.
			pos.setTime(toUTC(time, 0));
			pos.setGeoPos(new GeoPos(lat, lon));
			Double cog = aisPos.getCourseOverGround();
			if (cog != null) {
				// shortValue truncates toward zero, so a course of 123.7 is stored as 123; heading
				// and speed are stored the same way.
				pos.setCourse(cog.shortValue());
			}
			Integer heading = aisPos.getTrueHeading();
			if (heading != null) {
				pos.setHeading(heading.shortValue());
			}
			Double speed = aisPos.getSpeedOverGroundKnots();
			if (speed != null) {
				pos.setSpeedOnGround(speed.shortValue());
			}
			// The time window is checked last because the MJD is read from the record built above.
			return withinTime(pos.getTimeMJD(), constraints) ? pos : null;
		}
		case 4: // Base Station Report
			return null;
		case 5: { // Ship Data Class A
			// Static class A data has no position or time here, so no filter applies and the
			// record is returned whenever the cast succeeds.
			AisShipStaticA aisStatic = (AisShipStaticA) msg;
			Ship staticShip = new Ship();
			staticShip.setMMSI(aisStatic.getMmsi());
			staticShip.setShipClass("A");
			if(aisStatic.getImo().isPresent()) {
				Integer imo = aisStatic.getImo().get();
				if (imo != null) {
					staticShip.setIMO(imo);
				}
			}
			String callsign = aisStatic.getCallsign();
			if (callsign != null) {
				staticShip.setCallSign(callsign);
			}
			String name = aisStatic.getName();
			if (name != null) {
				staticShip.setShipName(name);
			}
			Integer shipType = aisStatic.getShipType();
			if (shipType != null) {
				staticShip.setShipType(shipType.shortValue());
			}
			// Length and width are set only when both of their two dimensions are present.
			if(aisStatic.getDimensionA().isPresent() && aisStatic.getDimensionB().isPresent()) { 
				staticShip.setLength(aisStatic.getDimensionA().get(), aisStatic.getDimensionB().get());
			}
			if(aisStatic.getDimensionC().isPresent() && aisStatic.getDimensionD().isPresent()) { 
				staticShip.setWidth(aisStatic.getDimensionC().get(), aisStatic.getDimensionD().get());
			}
			return staticShip;
		}
		case 6: // Binary Addressed Message
		case 7: // Binary Acknowledge
		case 8: // Binary Broadcast
		case 9: // Standard SAR Aircraft Position Report
		case 10: // UTC & Date Inquiry
		case 11: // UTC & Date Report
		case 12: // Addressed Safety-Related message
		case 13: // Safety-Related Acknowledgement
		case 14: // Safety-Related Broadcast
		case 15: // Interrogation
		case 16: // Assigned Mode Command
		case 17: // GNSS Broadcast Binary
		case 20: // Data Link Management
		case 22: // Channel Management
		case 23: // Group Assignment Command
		case 25: // Single Slot Binary Message
		case 26: // Multiple Slot Binary Message With Comm State
			return null;
		case 19: { // Extended Class B Equipment Position Report
			// Follows the class A position branch and also copies name, type and dimensions; this
			// branch applies no lower MMSI limit.
			AisPositionBExtended aisPos = (AisPositionBExtended) msg;
			if(time == null) return null;
			Double lat = aisPos.getLatitude();
			Double lon = aisPos.getLongitude();
			if (!withinLocation(lat, lon, constraints)) {
				return null;
			}
			PositionBExtended pos = new PositionBExtended();
			pos.setMMSI(aisPos.getMmsi());
			pos.setTime(toUTC(time, 0));
			pos.setGeoPos(new GeoPos(lat, lon));
			Double cog = aisPos.getCourseOverGround();
			if (cog != null) {
				pos.setCourse(cog.shortValue());
			}
			Integer heading = aisPos.getTrueHeading();
			if (heading != null) {
				pos.setHeading(heading.shortValue());
			}
			Double speed = aisPos.getSpeedOverGroundKnots();
			if (speed != null) {
				pos.setSpeedOnGround(speed.shortValue());
			}
			String name = aisPos.getName();
			if (name != null) {
				pos.setShipName(name);
			}
			Integer shipType = aisPos.getShipType();
			if (shipType != null) {
				pos.setShipType(shipType.shortValue());
			}
			if(aisPos.getDimensionA().isPresent() && aisPos.getDimensionB().isPresent()) { 
				pos.setLength(aisPos.getDimensionA().get(), aisPos.getDimensionB().get());
			}
			if(aisPos.getDimensionC().isPresent() && aisPos.getDimensionD().isPresent()) { 
				pos.setWidth(aisPos.getDimensionC().get(), aisPos.getDimensionD().get());
			}
			return withinTime(pos.getTimeMJD(), constraints) ? pos : null;
		}
		case 21: // Aid-to-Navigation Report
			AisAidToNavigation aisAton = (AisAidToNavigation) msg;
			if(time == null) return null;
			Double aton_lat = aisAton.getLatitude();
			Double aton_lon = aisAton.getLongitude();
			if (!withinLocation(aton_lat, aton_lon, constraints)) {
				return null;
			}
			AtoN aton = new AtoN();
			aton.setMMSI(aisAton.getMmsi());
			aton.setTime(toUTC(time, 0));
			aton.setGeoPos(new GeoPos(aton_lat, aton_lon));
			String aton_name = aisAton.getName();
			if (aton_name != null) {
				aton.setAtoNName(aton_name);
			}
			Integer aton_type = aisAton.getAtoNType();
			if (aton_type != null) {
				aton.setAtoNType(aton_type.shortValue());
			}
			// AtoN length and width are cast straight to short with no null check.
			aton.setLength((short) aisAton.getLengthMetres());
			aton.setWidth((short) aisAton.getWidthMetres());
			return withinTime(aton.getTimeMJD(), constraints) ? aton : null;
		case 24: // Static Data Report
		case 27: // Position Report For Long-Range Applications
			// decoded with the Message24 decoder from the raw sentence
			try {
				Vdm vdm_message = new Vdm();
				Message24 msg24 = new Message24();
				// The raw line may begin with a tag block, so only the text from the first '!'
				// onward goes to Vdm; the library message object is not read in this branch.
				String aisLine = lineStr.substring(lineStr.indexOf('!'), lineStr.length());
				vdm_message.add(aisLine);
				msg24.parse(vdm_message.sixbit());
				Ship ship = new Ship();
				ship.setMMSI((int) msg24.userid());
				ship.setShipClass("B");
				String callsign = msg24.callsign();
				if (callsign != null) {
					ship.setCallSign(callsign);
				}
				String name = msg24.name();
				if (name != null) {
					ship.setShipName(name);
				}
				
				Integer shipType = msg24.ship_type();
				if (shipType != null) {
					ship.setShipType(shipType.shortValue());
				}
				// Dimensions are set as Message24 returns them, with no presence checks.
				ship.setLength(msg24.dim_bow(), msg24.dim_stern());
				ship.setWidth(msg24.dim_port(), msg24.dim_starboard());
				return ship;
			} catch (Exception aisEx) {
				SystemUtils.LOG.warning("MsgType " + msgType + " : " + aisEx.getMessage() + "  " + lineStr);
				return null;
			}
		}
		// Only ids with no case above reach this point; ids above 27 return null without a
		// warning, and any others are logged by their MSG_TYPE name.
		if(msgType > 27) return null;
		SystemUtils.LOG.warning("Unhandled MsgType " + msgType + " : " + AISConstants.MSG_TYPE[msgType]);
		} catch(Exception e) {
			SystemUtils.LOG.severe("Unable to process ais sentence " + msg + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Counterpart of process for the Vdm decoders. Only ids 1, 2, 3 and 18 can yield a record,
	 * built from Message1 fields, and every other id returns null.
	 */
	private static AISRecord process(String lineStr, Messages msg, long time, AISReader.Constraints constraints) {
		final int msgType = msg.msgid();
		try {
		switch (msgType) {
		case 1: // Position Report Class A
		case 2: // Position Report Class A
		case 3: // Position Report Class A
		case 18: { // Standard Posn Rep Class B
			Message1 aisPos = (Message1) msg;
			Position pos = new Position();
			pos.setMMSI((int) aisPos.userid());
			pos.setTime(toUTC(time, 0));
			Double lat = aisPos.latitude();
			Double lon = aisPos.longitude();
			if (!withinLocation(lat, lon, constraints)) {
				// break leaves the switch and reaches the final return null.
				break;
			}
			pos.setGeoPos(new GeoPos(lat, lon));
			// cog, heading and sog are cast to short with no null checks, because these decoder
			// methods return primitive numbers.
			pos.setCourse((short) aisPos.cog());
			pos.setHeading((short) aisPos.true_heading());
			pos.setSpeedOnGround((short) aisPos.sog());
			return withinTime(pos.getTimeMJD(), constraints) ? pos : null;
		}
		case 4: // Base Station Report
		case 5: // Ship Data Class A
		case 6: // Binary Addressed Message
		case 7: // Binary Acknowledge
		case 8: // Binary Broadcast
		case 9: // Standard SAR Aircraft Position Report
		case 10: // UTC & Date Inquiry
		case 11: // UTC & Date Report
		case 12: // Addressed Safety-Related message
		case 13: // Safety-Related Acknowledgement
		case 14: // Safety-Related Broadcast
		case 15: // Interrogation
		case 16: // Assigned Mode Command
		case 17: // GNSS Broadcast Binary
		case 20: // Data Link Management
		case 22: // Channel Management
		case 23: // Group Assignment Command
		case 25: // Single Slot Binary Message
		case 26: // Multiple Slot Binary Message With Comm State
			break;
		case 19: // Extended Class B Equipment Position Report
		case 21: // Aid-to-Navigation Report
		case 24: // Static Data Report
		case 27: // Position Report For Long-Range Applications
			break;
		default:
			// Ids with no case above are logged here by their MSG_TYPE name.
			SystemUtils.LOG.warning("Unhandled MsgType " + msgType + " : " + AISConstants.MSG_TYPE[msgType]);
		}
		} catch(Exception e) {
			SystemUtils.LOG.severe("Unable to process ais sentence " + msg + e.getMessage());
		}
		return null;
	}

	
	/**
	 * time is epoch milliseconds; every caller in this class passes 0 for the extra milliseconds.
	 */
	private static ProductData.UTC toUTC(long time, int milliseconds) {
		return ProductData.UTC.create(new DateTime(time).toDate(), milliseconds);
	}
	
	/**
	 * Rejects a missing coordinate and the exact pair (0, 0). Other points pass when there are no
	 * constraints or the selection rectangle is null or empty. Otherwise the point is normalized
	 * by GeoPosUtils before the containment test.
	 */
	private static boolean withinLocation(Double lat, Double lon, AISReader.Constraints constraints) {
		if(lat == null || lon == null) return false;
		if(lat == 0.0 && lon == 0.0) return false;
		if(constraints == null) return true;
		if(constraints.selectionRectangle != null && !constraints.selectionRectangle.isEmpty()) {
			GeoPos normGeoPos = GeoPosUtils.nomalize(lat, lon);
			if(!constraints.selectionRectangle.contains(normGeoPos.getLat(),
				normGeoPos.getLon())) return false;
		}
		return true;
	}

	/**
	 * Both bounds are inclusive and each is skipped when null, so an MJD equal to startTimeMJD is
	 * kept.
	 */
	private static boolean withinTime(double mjd, AISReader.Constraints constraints) {
		if(constraints == null) return true;
		if(constraints.startTimeMJD != null && mjd < constraints.startTimeMJD) return false;
		if(constraints.endTimeMJD != null && mjd > constraints.endTimeMJD) return false;
		return true;
	}

}
