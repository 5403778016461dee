/*
 * Turns a VAST response into a VastAd and a PlacementInfo. load fetches a URL with HttpGetTask and
 * feeds the body to loadXML, which parses it. A Wrapper ad sends parse back to load with the URL
 * the listener builds from VASTAdTagURI, so each hop repeats the fetch and the parse until an
 * InLine ad is reached. The work ends in vastAdDidLoaded or failedToLoadVastAd, and in neither
 * once cancel has been called.
 */
package com.nordelin.ads.vast;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches a VAST 2/3 document, or takes one given inline, follows its wrappers and parses its
 * first InLine ad into a VastAd and PlacementInfo for the listener. The extensions read are
 * Resource, Interaction and Tracking elements (typed as VastAd's EXT_* constants and
 * VastTrackingEvent name them) and one Placement element with sound and skipoffset attributes.
 */
public class VastRequest implements HttpGetTask.HttpGetTaskListener {

    public interface VastRequestListener {
        public URL buildVastAdTagUrl(URL url);

        public void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd);

        public void failedToLoadVastAd(ErrorCode errorCode);
    }

    private final VastRequestListener mListener;
    private HttpGetTask mHttpGetTask;
    /**
     * Set by cancel and checked before each listener call; it is never cleared, so a cancelled
     * request stays silent from then on.
     */
    private boolean mCancelled;

    public VastRequest(VastRequestListener listener) {
        mListener = listener;
    }

    public void load(URL url) {
        // Replaces the previous task, so cancel reaches only the fetch of the latest wrapper hop.
        mHttpGetTask = new HttpGetTask(this);
        AsyncTasks.safeExecuteOnExecutor(mHttpGetTask, url);
    }

    /**
     * Also the entry point for VAST that is already in hand. Any exception from parse, whether
     * malformed XML, a bad URL or a non-numeric size, is reported as SERVER_ERROR.
     */
    public void loadXML(String xml) {
        try {
            parse(xml);
        } catch (Exception e) {
            Log.e(ErrorCode.SERVER_ERROR, e);
            failed(ErrorCode.SERVER_ERROR);
        }
    }

    /**
     * No callback follows a cancel.
     */
    public void cancel() {
        mCancelled = true;
        if (mHttpGetTask != null) {
            mHttpGetTask.cancel(true);
        }
    }

    @Override
    public void onHttpGetTaskFinished(String response) {
        if (response == null) {
            failed(ErrorCode.NETWORK_ERROR);
        } else if (!mCancelled) {
            loadXML(response);
        }
    }

    private void failed(ErrorCode errorCode) {
        if (!mCancelled) {
            mListener.failedToLoadVastAd(errorCode);
        }
    }

    private void parse(String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        Element vast = document.getDocumentElement();
        // child looks only at direct children, so Ad must sit right under the root, and only the
        // first Ad is used.
        Element ad = child(vast, "Ad");
        // The root tag is checked first, so a document whose root is not VAST is a SERVER_ERROR
        // even if it has an Ad child.
        if (!"VAST".equals(vast.getTagName())) {
            failed(ErrorCode.SERVER_ERROR);
        } else if (ad == null) {
            failed(ErrorCode.NO_AD);
        } else if (child(ad, "Wrapper") != null) {
            // The listener may rewrite the wrapper's tag URL before the next fetch; the next
            // response is then parsed from scratch as a new document.
            load(mListener.buildVastAdTagUrl(new URL(text(child(ad, "Wrapper"), "VASTAdTagURI"))));
        } else {
            // If Ad has neither Wrapper nor InLine, inLine is null and the first lookup below
            // throws, which loadXML reports as SERVER_ERROR.
            Element inLine = child(ad, "InLine");
            VastAd vastAd = new VastAd();
            vastAd.setVastVersion(vast.getAttribute("version"));
            vastAd.setAdId(ad.getAttribute("id"));
            vastAd.setAdSystem(text(inLine, "AdSystem"));
            vastAd.setAdTitle(text(inLine, "AdTitle"));
            vastAd.setDescription(text(inLine, "Description"));
            vastAd.setAdvertiser(text(inLine, "Advertiser"));
            vastAd.setImpressions(urls(inLine, "Impression"));
            vastAd.setErrors(urls(inLine, "Error"));
            // Only the first Creative and the first Linear in document order are read; with no
            // Creative the creative id is null.
            Element creative = (Element) inLine.getElementsByTagName("Creative").item(0);
            vastAd.setCreativeId(creative == null ? null : creative.getAttribute("id"));
            Element linear = (Element) inLine.getElementsByTagName("Linear").item(0);
            // Left unset when the attribute is absent, a case that getAttribute alone could not
            // tell apart from an empty value.
            if (linear != null && linear.hasAttribute("skipoffset")) {
                vastAd.setSkipOffsetString(linear.getAttribute("skipoffset"));
            }
            vastAd.setDurationString(text(inLine, "Duration"));
            vastAd.setClickThrough(text(inLine, "ClickThrough"));
            vastAd.setClickTrackings(urls(inLine, "ClickTracking"));
            // Groups Tracking URLs by their event attribute, in document order. For example, two
            // Tracking elements with event="start" give the key start a list of two URLs. Unlike
            // urls(), an empty Tracking text makes new URL throw and fails the whole load.
            for (Element tracking : elements(inLine, "Tracking")) {
                if (!vastAd.getTrackingEvents().containsKey(tracking.getAttribute("event"))) {
                    vastAd.getTrackingEvents().put(tracking.getAttribute("event"), new ArrayList<URL>());
                }
                vastAd.getTrackingEvents().get(tracking.getAttribute("event")).add(new URL(tracking.getTextContent().trim()));
            }
            ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
            for (Element mediaFile : elements(inLine, "MediaFile")) {
                // A missing width or height attribute reads as empty and becomes 0 through
                // number().
                mediaFiles.add(new MediaFile(new URL(mediaFile.getTextContent().trim()), mediaFile.getAttribute("type"),
                        number(mediaFile.getAttribute("width")), number(mediaFile.getAttribute("height"))));
            }
            vastAd.setMediaFiles(mediaFiles);
            // Resource elements of any other type are skipped; if a type repeats, the last one
            // wins.
            for (Element resource : elements(inLine, "Resource")) {
                String type = resource.getAttribute("type");
                if (VastAd.EXT_RESOURCE_DIGEST_MEDIAFILE_TYPE.equals(type)) {
                    vastAd.setDigestMediaFileNetworkUrl(resource.getTextContent().trim());
                } else if (VastAd.EXT_RESOURCE_END_CREDIT_IMAGE_TYPE.equals(type)) {
                    vastAd.setEndCreditImageUrl(resource.getTextContent().trim());
                }
            }
            for (Element interaction : elements(inLine, "Interaction")) {
                String type = interaction.getAttribute("type");
                String value = interaction.getTextContent().trim();
                if (VastAd.EXT_INTERACTION_LOOP_TYPE.equals(type)) {
                    // Boolean.parseBoolean is true only for "true" in any letter case, so a value
                    // such as yes or 1 reads as false.
                    vastAd.setLoopEnabled(Boolean.parseBoolean(value));
                } else if (VastAd.EXT_INTERACTION_FULLSCREEN_TYPE.equals(type)) {
                    vastAd.setFullscreenEnabled(Boolean.parseBoolean(value));
                } else if (VastAd.EXT_INTERACTION_AUTO_REDIRECT_TYPE.equals(type)) {
                    vastAd.setAutoRedirectEnabled(Boolean.parseBoolean(value));
                } else if (VastAd.EXT_INTERACTION_AD_TITLE_TYPE.equals(type)) {
                    vastAd.setAdTitleEnabled(Boolean.parseBoolean(value));
                } else if (VastAd.EXT_INTERACTION_LINK_TEXT_TYPE.equals(type)) {
                    vastAd.setLinkText(value);
                }
            }
            // Without a Placement the ad plays muted and shows no close button.
            Element placement = (Element) inLine.getElementsByTagName("Placement").item(0);
            // For example, sound="TRUE" skipoffset="5" gives (true, 5), and a Placement with no
            // skipoffset gives -1, which shows no close button.
            PlacementInfo placementInfo = placement == null ? new PlacementInfo(false, -1)
                    : new PlacementInfo(Boolean.parseBoolean(placement.getAttribute("sound")),
                    placement.hasAttribute("skipoffset") ? number(placement.getAttribute("skipoffset")) : -1);
            // Checked here too, because loadXML can be called directly on a request that was
            // already cancelled.
            if (!mCancelled) {
                mListener.vastAdDidLoaded(placementInfo, vastAd);
            }
        }
    }

    /**
     * Returns the first direct child element with the tag name, or null; unlike
     * getElementsByTagName, it does not descend.
     */
    private static Element child(Element parent, String name) {
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static ArrayList<Element> elements(Element parent, String name) {
        ArrayList<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * Returns the trimmed text of the first descendant with the name, or null when there is none.
     */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Empty or blank elements are skipped, so an empty Error tag adds nothing; any other malformed
     * text throws.
     */
    private static ArrayList<URL> urls(Element parent, String name) throws Exception {
        ArrayList<URL> urls = new ArrayList<URL>();
        for (Element element : elements(parent, name)) {
            if (!element.getTextContent().trim().isEmpty()) {
                urls.add(new URL(element.getTextContent().trim()));
            }
        }
        return urls;
    }

    /**
     * Empty means the attribute is absent, since DOM getAttribute then returns "", and gives 0; "
     * 12 " is trimmed to 12.
     */
    private static int number(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
