/*
 * Parses the CMS required-files XML, either from the cached rf.xml or from a string, into a list
 * of RequiredFile entries and a list of stored names to purge. Each file element except blacklist
 * ones becomes an entry, typed as resource or otherwise, with HTTP-download and layout-code
 * details filled in. Version instructions are written to version.json when the API version is 3 or
 * lower. Entries and purge names whose local file would resolve outside the FileCache base
 * directory are dropped, and abort empties both lists.
 */
package xmds;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.diagnostics.FileCache;
import app.stats.LogEntry;
import app.util.AppHelpers;
import util.ExceptionFormatter;
import logging.Logger;
import lombok.SneakyThrows;

public final class RequiredFilesHelper {
    /**
     * Cleared and rebuilt on each populateRequiredFiles call.
     */
    public final ArrayList<RequiredFile> files = new ArrayList<RequiredFile>();
    /**
     * Not cleared by populateRequiredFiles, so successive parses append to it until abort is
     * called.
     */
    public final ArrayList<String> purgeList = new ArrayList<String>();
    public final Context context;

    public RequiredFilesHelper(Context context) {
        this.context = context;
    }

    /** Drops the files and purge list of an unfinished collection. */
    public final void abort() {
        files.clear();
        purgeList.clear();
    }

    /**
     * Loads the cached list and logs any failure at debug level; a missing or unparsable rf.xml
     * leaves the lists unchanged.
     */
    public final void initialiseFromCache() {
        try {
            loadFromStorage();
        } catch (Exception e) {
            Logger.tag("XFA:RequiredFiles")
                    .debug(ExceptionFormatter.format(e,
                            new StringBuilder("initialiseFromCache: failed ")));
        }
    }

    @SneakyThrows
    public final void loadFromStorage() {
        final Document document;
        try (FileInputStream inputStream = FileCache.getInstance(
                context).openFile(context, "rf.xml")) {
            document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(new InputSource(inputStream));
        }
        populateRequiredFiles(document);
    }

    /**
     * Same parsing as loadFromStorage, but from an in-memory XML string; checked exceptions escape
     * unchecked.
     */
    @SneakyThrows
    public final void populateFromString(String xml) {
        final Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        populateRequiredFiles(document);
    }

    public final void populateRequiredFiles(Document doc) {
        files.clear();

        // Cache the version instructions
        if (AppHelpers.soapClient(context).apiVersion() <= 3) {
            try {
                Element rootElement = doc.getDocumentElement();
                File versionInstructionsFile =
                        FileCache.getFile(context, "version.json");
                Files.write(rootElement.getAttribute("version_instructions").getBytes(), versionInstructionsFile);
            } catch (Exception e) {
                ErrorReporter.sendLog(
                        new LogEntry(context, "populateRequiredFiles", "Unable to set version information."),
                        true);
            }
        }

        // getElementsByTagName returns file elements at any depth, in document order.
        NodeList fileNodes = doc.getElementsByTagName("file");
        for (int i = 0; i < fileNodes.getLength(); i++) {
            Node fileNode = fileNodes.item(i);
            if (fileNode instanceof Element) {
                final Element node = (Element) fileNode;
                if (!node.getAttribute("type").equals("blacklist")) {
                    RequiredFile requiredFile = new RequiredFile(context);
                    requiredFile.type = node.getAttribute("type");
                    requiredFile.id = node.getAttribute("id");
                    if (requiredFile.type.equals("resource")) {
                        try {
                            // If either number fails to parse, both fall back to 0; e.g. layoutid
                            // 12 with updated abc ends with layoutId 0.
                            requiredFile.layoutId = Integer.parseInt(node.getAttribute("layoutid"));
                            requiredFile.updated = Integer.parseInt(node.getAttribute("updated"));
                        } catch (NumberFormatException e) {
                            requiredFile.layoutId = 0;
                            requiredFile.updated = 0;
                        }

                        requiredFile.regionId = node.getAttribute("regionid");
                        requiredFile.mediaId = node.getAttribute("mediaid");
                    } else {
                        requiredFile.path = node.getAttribute("path");
                        requiredFile.md5 = node.getAttribute("md5");
                        try {
                            // Parsed as an int, so a size above 2,147,483,647 or a non-numeric
                            // value becomes 0.
                            requiredFile.size = Integer.parseInt(node.getAttribute("size"));
                        } catch (NumberFormatException e) {
                            requiredFile.size = 0;
                        }

                        try {
                            String downloadDirective = node.getAttribute("download");
                            if (downloadDirective.equals("http")) {
                                String fileName = node.getAttribute("saveAs");
                                requiredFile.httpDownload = true;
                                // The original path is kept as the download URL before path is
                                // replaced by the local file name.
                                requiredFile.sourceUrl = requiredFile.path;

                                // Without saveAs, the text after the last slash is used, e.g. a
                                // path ending in /media/a.mp4 gives a.mp4; with no slash,
                                // lastIndexOf returns -1 and the whole path is kept.
                                if (Strings.isNullOrEmpty(fileName))
                                    fileName = requiredFile.path.substring(
                                            requiredFile.path.lastIndexOf('/') + 1,
                                            requiredFile.path.length()
                                    );

                                requiredFile.path = fileName;
                            }
                        } catch (Exception e) {
                            // Any failure in this block, such as a null path, leaves the entry as
                            // a non-HTTP download.
                            requiredFile.httpDownload = false;
                        }

                        // Map the layout code to its layout id
                        if (requiredFile.type.equals("layout") && !Strings.isNullOrEmpty(node.getAttribute("code"))) {
                            FileCache c = FileCache.getInstance(context);
                            // This parse sits outside any try, so a non-numeric id on a coded
                            // layout throws NumberFormatException out of this method and stops the
                            // parse.
                            int layoutId = Integer.parseInt(requiredFile.id);
                            String layoutCode = node.getAttribute("code");
                            c.flags.put(layoutCode, layoutId);
                        }
                    }
                    // Types for which localNameOf returns null are kept without the storage check.
                    String localName = localNameOf(requiredFile);
                    if (localName != null && !isInsideStorage(localName)) {
                        continue;
                    }
                    files.add(requiredFile);
                }
            }
        }

        NodeList purgeNodes = doc.getElementsByTagName("purge");
        for (int i = 0; i < purgeNodes.getLength(); i++) {
            Node purge = purgeNodes.item(i);
            if (purge instanceof Element) {
                Element purgeEl = (Element) purge;
                // Items are collected from every purge element, at any depth below it.
                NodeList items = purgeEl.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    Node item = items.item(j);
                    if (item instanceof Element) {
                        Element itemEl = (Element) item;
                        String storedAs = itemEl.getAttribute("storedAs");
                        // Only names resolving inside storage are queued for deletion.
                        if (isInsideStorage(storedAs)) {
                            purgeList.add(storedAs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the naming in RequiredFile.checkState, so the storage check covers the same path the
     * file will later be written to.
     */
    private static String localNameOf(RequiredFile requiredFile) {
        if (requiredFile.type.equals("layout")) {
            return requiredFile.httpDownload ? requiredFile.path : requiredFile.path + ".xlf";
        } else if (requiredFile.type.equals("media")) {
            return requiredFile.path;
        } else if (requiredFile.type.equals("resource")) {
            return requiredFile.layoutId + "_" + requiredFile.regionId + "_" + requiredFile.mediaId + ".html";
        }
        return null;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing, so a name like ../x
     * is rejected. The appended separator stops a sibling such as files2 from matching a base
     * named files, and any IOException counts as outside.
     */
    private boolean isInsideStorage(String name) {
        try {
            File base = new File(FileCache.getBasePath(context));
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return FileCache.getFile(context, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
