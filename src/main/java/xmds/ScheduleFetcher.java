/*
 * Registers the display with the CMS over SOAP and applies what the reply carries.
 * checkRegistration sends the version, MAC address, hardware key and XMR public key. It judges the
 * reply as plain text for API version 3 or as XML with a READY code otherwise, updating
 * InstallationState's status text and started flag. A READY XML reply drives settings import
 * through applyConfig, optional clock correction, recording of the checkRf and checkSchedule
 * values, and a possible move to a new CMS or switch to HTTPS, both persisted through
 * saveServerDetails. It ends by reporting a changed time zone.
 */
package xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.signage.player.R;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.google.gson.Gson;

import org.joda.time.DateTimeZone;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.errors.KeyUnavailableException;
import app.stats.LogEntry;
import app.util.AppHelpers;
import app.webservice.SoapClient;
import util.ExceptionFormatter;
import logging.Logger;
import org.joda.time.format.DateTimeFormatter;
import uk.org.galrivio.command.Command;

public final class ScheduleFetcher {
    private static final String XFA_REGISTER = "XFA:Register";

    public Context context;
    public ScheduleFetcher(Context context) {
        this.context = context;
    }

    /**
     * Copies each direct child element of the reply's root into the default shared preferences,
     * keyed by element name, then reloads AppSettings from them. Nothing is written if any
     * exception occurs, because apply is reached only after the whole loop; the error is logged
     * instead.
     */
    public static void applyConfig(Context context, Document doc) {
        try {
            NodeList configNodes = doc.getDocumentElement().getChildNodes();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            for (int i = 0; i < configNodes.getLength(); i++) {
                Node rfNode = configNodes.item(i);
                if (rfNode instanceof Element) {
                    Element configEl = (Element) rfNode;
                    if (rfNode.getNodeName().equals("commands")) {
                        // Each child element of commands becomes one Command named by its tag,
                        // with commandString and validationString taken from same-named child
                        // elements.
                        ArrayList<Command> cmdList = new ArrayList<Command>();
                        NodeList commands = rfNode.getChildNodes();
                        for (int j = 0; j < commands.getLength(); j++) {
                            Node cmd = commands.item(j);
                            if (cmd instanceof Element) {
                                uk.org.galrivio.command.Command newCmd = new uk.org.galrivio.command.Command();
                                newCmd.code = cmd.getNodeName();
                                NodeList cmdDetail = cmd.getChildNodes();
                                // A command element with no child nodes at all is left out;
                                // whitespace text counts as a child, so such an element is still
                                // added, without its strings set.
                                if (cmdDetail.getLength() > 0) {
                                    for (int k = 0; k < cmdDetail.getLength(); k++) {
                                        Node detail = cmdDetail.item(k);
                                        if (detail instanceof Element) {
                                            if (detail.getNodeName().equals("commandString"))
                                                newCmd.commandString = detail.getTextContent();
                                            else if (detail.getNodeName().equals("validationString"))
                                                newCmd.validationString = detail.getTextContent();
                                        }

                                    }

                                    cmdList.add(newCmd);
                                }
                            }
                        }

                        DateTimeFormatter syncStatus = AppSettings.dateFormat;
                        Gson serializer = new Gson();
                        // The whole list is stored as one JSON string under commands, replacing
                        // any previous list.
                        String serializedCommands = serializer.toJson(cmdList);
                        editor.putString("commands", serializedCommands);

                    } else {
                        // getAttribute gives an empty string when type is absent, so such elements
                        // fall to the string branch unless named screenShotRequested.
                        String type = ((Element) rfNode).getAttribute("type");
                        if (configEl.getNodeName().equals("emailAddress")) {
                            // An empty address records that the CMS provides no licence and skips
                            // storing the address; a non-empty one sets the flag and is then
                            // stored as a string.
                            if (Strings.isNullOrEmpty(configEl.getTextContent())) {
                                editor.putBoolean("licenceProvidedByCms", false);
                                continue;
                            } else
                                editor.putBoolean("licenceProvidedByCms", true);
                        }
                        if (type.equalsIgnoreCase("checkbox") ||
                                configEl.getNodeName().equals("screenShotRequested")) {
                            // Only the text 1 is true; 0, empty or any other text stores false.
                            editor.putBoolean(configEl.getNodeName(), configEl.getTextContent().equals("1"));
                        } else {
                            editor.putString(configEl.getNodeName(), configEl.getTextContent());
                        }
                    }
                }
            }
            editor.apply();
            // Reloading makes the new values visible through AppSettings right away.
            AppSettings.load(settings, context, true);
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(context, 1, XFA_REGISTER, e.getMessage()), true);
        }
    }

    /**
     * Updates InstallationState.registerStatus for each outcome and sets started from the result.
     * A SoapFault or any other exception becomes a logged error with started set to false.
     */
    public final void checkRegistration() {
        InstallationState.registerStatus = this.context.getString(R.string.status_register_config_init);
        try {
            // Stays false unless one of the branches below sets it true.
            Boolean state = false;
            Date now = new Date();
            Locale locale = Locale.getDefault();
            // Timestamp shown in every status message, formatted in the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            SoapClient XMDS = AppHelpers.soapClient(context);
            String xmrPublicKey = "";
            try {
                xmrPublicKey = InstallationState.getXmrPubKeyString(context);
            } catch (KeyUnavailableException ignored) {
                // register with an empty key
            }
            String response = XMDS.registerDisplay(InstallationState.getVersionName(context),
                                                    InstallationState.getVersionCode(context),
                                                    DeviceIdentifiers.getHardwareMacAddress(context),
                                                    AppSettings.hardwareKey,
                                                    xmrPublicKey);
            if (XMDS.apiVersion() == 3) {
                // Version 3 replies are a sentence matched case-insensitively; any other text
                // becomes the status message.
                state = response.equalsIgnoreCase("Display is active and ready to start.");
                if (state) {
                    InstallationState.registerStatus = this.context.getString(R.string.status_register_config_checked_at, this
                            .context.getString(R.string.status_registered), sdf.format(now));
                } else {
                    InstallationState.registerStatus = this.context.getString(R.string.status_register_config_checked_at, " " +
                            response, sdf.format(now));
                }
            } else {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                StringReader reader = new StringReader(response);
                InputSource inputSource = new InputSource(reader);
                // Later versions reply with XML whose root carries code, message and further
                // attributes read below.
                Document doc = db.parse(inputSource);
                Element rootElement = doc.getDocumentElement();
                String status = rootElement.getAttribute("code");
                state = status.equalsIgnoreCase("READY");
                if (!state) {
                    String message = rootElement.getAttribute("message");
                    InstallationState.registerStatus = this.context.getString(R.string.status_register_config_checked_at, " "
                            + message, sdf.format(now));
                } else {
                    InstallationState.registerStatus = this.context.getString(R.string.status_register_config_checked_at, this
                            .context.getString(R.string.status_registered), sdf.format(now));

                    try {
                        AppSettings.versionInstructions = rootElement.getAttribute("version_instructions");
                    } catch (Exception e) {
                        ErrorReporter.sendLog(new LogEntry(context, XFA_REGISTER, "Unable to set version information."),
                                true);
                    }

                    // Runs before clockSyncAllowed and the migration and HTTPS settings are read
                    // below, so those reads see any values this reply changed.
                    applyConfig(context, doc);
                    if (AppSettings.clockSyncAllowed) {
                        try {
                            // localDate is preferred; date is used when localDate is absent or
                            // empty.
                            String localDate = rootElement.getAttribute("localDate");
                            if (Strings.isNullOrEmpty(localDate))
                                localDate = rootElement.getAttribute("date");
                            InstallationState.correctClockIfSkewed(context, localDate, AppSettings.dateFormat);
                        } catch (Exception e) {
                            ErrorReporter.sendLog(new LogEntry(context, XFA_REGISTER, "Unable to set date/time."), true);
                        }
                    }

                    // Stores the checkRf and checkSchedule attributes as given, or empty strings
                    // when absent.
                    InstallationState.statusMessage = rootElement.getAttribute("checkRf");
                    InstallationState.scheduleChecksum = rootElement.getAttribute("checkSchedule");

                    // CMS Migration
                    String newCms = AppSettings.newCmsAddress;
                    String newKey = AppSettings.newCmsKey;
                    if (!Strings.isNullOrEmpty(newCms) && !Strings.isNullOrEmpty(newKey)) {
                        // Migration is attempted only when both new address and key are set and
                        // the address differs, ignoring case, from the current one.
                        if (!AppSettings.serverAddress.equalsIgnoreCase(newCms)) {

                            try {
                                // The SOAP endpoint is the new address with /xmds.php appended,
                                // called with the new key.
                                String alternateAddress = newCms + "/xmds.php";
                                SoapClient check = AppHelpers.soapClient(context, alternateAddress, newKey);
                                String alternateResponse = check.registerDisplay(InstallationState.getVersionName(context),
                                        InstallationState.getVersionCode(context),
                                                                        DeviceIdentifiers.getHardwareMacAddress(context),
                                                                        AppSettings.hardwareKey,
                                        xmrPublicKey);
                                // A version 3 CMS that does not report the display active keeps
                                // the display on the current CMS and marks state false.
                                if (check.apiVersion() == 3 && !alternateResponse.equalsIgnoreCase(
                                        "Display is active and ready to start.")) {
                                    state = false;
                                    InstallationState.registerStatus = this.context.getString(R.string
                                            .status_register_config_checked_at, " " + alternateResponse, sdf.format(now));
                                } else {
                                    DocumentBuilderFactory altDbf = DocumentBuilderFactory.newInstance();
                                    DocumentBuilder altDb = altDbf.newDocumentBuilder();
                                    StringReader altReader = new StringReader(alternateResponse);
                                    InputSource altInputSource = new InputSource(altReader);
                                    Document altDoc = altDb.parse(altInputSource);
                                    Element altRootElement = altDoc.getDocumentElement();
                                    if (altRootElement.getAttribute("code").equalsIgnoreCase("READY")) {
                                        // If the new CMS's reply mentions the current server
                                        // address, the exception below is thrown and caught by
                                        // this block, so the move does not happen and only an info
                                        // log is written.
                                        if (!alternateResponse.contains(AppSettings.serverAddress)) {
                                            // Apply settings
                                            applyConfig(context, altDoc);
                                            // Persists the new address and key and reloads
                                            // AppSettings, so later calls go to the new CMS.
                                            saveServerDetails(newCms, newKey);
                                        } else {
                                            throw new Exception("Incoming transfer will transfer back to us");
                                        }
                                    } else {
                                        // A non-READY reply from the new CMS sets state false and
                                        // shows its message, even though the current CMS accepted
                                        // the display.
                                        state = false;
                                        String message = altRootElement.getAttribute("message");
                                        InstallationState.registerStatus = this.context.getString(R.string
                                                .status_register_config_checked_at, " " + message, sdf.format(now));
                                    }
                                }
                            } catch (Exception e) {
                                // Log the fact that the second CMS has not accepted our display and a transfer may
                                // NOT take place
                                Logger.tag(XFA_REGISTER)
                                        .info("New CMS details fail register check. e = %s",
                                                e.getMessage());
                            }
                        }
                    }

                    // HTTPS - Check if we have been asked to move to HTTPS
                    // If we go ahead then switch HTTPS on
                    if (AppSettings.httpsRequested && !AppSettings.serverAddress.startsWith("https://")) {
                        // Attempt to move to SSL
                        final String httpAddress = AppSettings.xmdsUrl.replace("http://", "https://");

                        try {
                            SoapClient sslXdms =
                                    AppHelpers.soapClient(context, httpAddress, AppSettings.serverKey);
                            sslXdms.registerDisplay(InstallationState.getVersionName(context),
                                    InstallationState.getVersionCode(context),
                                                                                DeviceIdentifiers.getHardwareMacAddress(context),
                                                                                AppSettings.hardwareKey,
                                    xmrPublicKey);
                            saveServerDetails(AppSettings.serverAddress.replace("http://", "https://"), AppSettings.serverKey);
                        } catch (Exception e) {
                            ErrorReporter.sendLog(
                                    new LogEntry(context, 2, XFA_REGISTER, "Cannot move to HTTPS as " +
                                            "requested. " + e.getMessage()), true);
                        }
                    }
                }
            }
            // state is false unless an active or READY reply came back and no migration check
            // rejected it.
            InstallationState.started = state;
            AppSettings.checkInProgress = false;
        } catch (SoapFault xmdsEx) {
            // A SoapFault carries an error raised by the CMS; its message goes both to the log and
            // to the status text.
            String message = "CMS has sent an error: " + xmdsEx.getMessage();
            ErrorReporter.sendLog(new LogEntry(context, XFA_REGISTER, message), true);
            InstallationState.registerStatus = this.context.getString(R.string.status_register_error, xmdsEx.getMessage());
            InstallationState.started = false;
        } catch (Exception e) {
            String message = ExceptionFormatter.format(e,
                    new StringBuilder("Error in Register: "));
            ErrorReporter.sendLog(new LogEntry(context, XFA_REGISTER, message), true);
            // Any other failure, such as an unparsable reply, is logged and shown as a general
            // registration error.
            InstallationState.registerStatus = this.context.getString(R.string.status_register_general_error, e.getMessage());
            InstallationState.started = false;
        }

        // Runs after every registration attempt, successful or not. A default zone differing from
        // AppSettings.lastTimeZone is sent as a timeZone status update, and a send failure is
        // logged at level 2 without affecting registration.
        String currentTimeZone = DateTimeZone.getDefault().toString();
        if (!currentTimeZone.equals(AppSettings.lastTimeZone)) {
            try {
                ErrorReporter.sendStatusUpdate(new StatusUpdateTask(this.context, "timeZone", currentTimeZone));
            } catch (Exception e) {
                String message = ExceptionFormatter.format(e,
                        new StringBuilder("Unable to notify display timezone. E = "));
                ErrorReporter.sendLog(new LogEntry(this.context, 2, "Register - Check", message), true);
            }
        }
    }

    /**
     * Writes address and key to the default shared preferences through the application context,
     * then reloads AppSettings. apply updates the in-memory preferences at once while writing to
     * disk in the background, so the reload already sees the new server.
     */
    public final void saveServerDetails(String address, String key) {
        Context appContext = this.context.getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("serverAddress", address);
        editor.putString("serverKey", key);
        editor.apply();
        AppSettings.load(settings, appContext, true);
    }
}
