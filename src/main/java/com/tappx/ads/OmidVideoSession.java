/*
 * Connects VideoView playback to an Open Measurement (OMID) ad session. createAdSession builds a
 * native video session whose context lists the given verification scripts, and it keeps that
 * session's MediaEvents. Playback callbacks are then forwarded as start, quartile, completion,
 * click and skip events. startSession and the tracking and sessionStarted flags come from
 * BaseVideoAd. Events are sent only while tracking is true, using the MediaEvents that
 * createAdSession stored.
 */
package com.tappx.ads;

import android.text.TextUtils;
import android.widget.VideoView;

import com.iab.omid.library.tappx.adsession.AdSession;
import com.iab.omid.library.tappx.adsession.AdSessionConfiguration;
import com.iab.omid.library.tappx.adsession.AdSessionContext;
import com.iab.omid.library.tappx.adsession.CreativeType;
import com.iab.omid.library.tappx.adsession.ImpressionType;
import com.iab.omid.library.tappx.adsession.Owner;
import com.iab.omid.library.tappx.adsession.Partner;
import com.iab.omid.library.tappx.adsession.VerificationScriptResource;
import com.iab.omid.library.tappx.adsession.media.InteractionType;
import com.iab.omid.library.tappx.adsession.media.MediaEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.OmidScriptHolder;

public class OmidVideoSession extends BaseVideoAd implements VideoAdCallbacks {
    private final ArrayList verificationScripts;
    private final OmidScriptHolder scriptHolder;
    private MediaEvents mediaEvents;

    public OmidVideoSession(OmidManager omidManager, VideoView videoView, ArrayList verificationScripts) {
        this(omidManager, videoView, new OmidScriptHolder(), verificationScripts);
    }

    @Override
    public void onVideoEvent(VideoEvent videoEvent) {
        // Exceptions from the OMID calls are swallowed so a measurement problem cannot interrupt
        // playback.
        if (this.tracking) {
            try {
                switch (videoEvent) {
                    case FIRST_QUARTILE:
                        this.mediaEvents.firstQuartile();
                        return;
                    case MIDPOINT:
                        this.mediaEvents.midpoint();
                        return;
                    case THIRD_QUARTILE:
                        this.mediaEvents.thirdQuartile();
                        return;
                    case COMPLETE:
                        this.mediaEvents.complete();
                        return;
                    case AD_CLICK:
                        this.mediaEvents.adUserInteraction(InteractionType.CLICK);
                        return;
                    case SKIPPED:
                    // SKIPPED and ERROR both fall out of the switch to report skipped(); every
                    // other event not listed returns without reporting.
                    case ERROR:
                        break;
                    default:
                        return;
                }
                this.mediaEvents.skipped();
            } catch (Exception unused) {
            }
        }
    }

    private List buildVerificationScripts() {
        List scriptResources = new ArrayList();
        Iterator it = this.verificationScripts.iterator();
        while (it.hasNext()) {
            VerificationScriptResource verificationScriptResource;
            VerificationScript verificationScript = (VerificationScript) it.next();
            String vendorKey = verificationScript.getVendorKey();
            String parameters = verificationScript.getParameters();
            // Only scripts with both a vendor key and parameters get a parameterised resource;
            // otherwise only the URL is used and the key or parameters are dropped.
            if (!TextUtils.isEmpty(vendorKey) && !TextUtils.isEmpty(parameters)) {
                verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, verificationScript.getResourceUrl(), parameters);
            } else {
                verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(verificationScript.getResourceUrl());
            }
            scriptResources.add(verificationScriptResource);
        }
        return scriptResources;
    }

    public OmidVideoSession(OmidManager omidManager, VideoView videoView, OmidScriptHolder scriptHolder, ArrayList verificationScripts) {
        super(omidManager, videoView);
        this.scriptHolder = scriptHolder;
        this.verificationScripts = verificationScripts;
    }

    @Override
    public void onVideoStarted() {
        // The measurement session is started lazily on the first playback start and only once.
        if (!this.sessionStarted) {
            startSession();
        }
        setState(BaseVideoAd.State.STARTED_VIDEO);
    }

    @Override
    public void onVideoStart(float duration) {
        if (this.tracking) {
            // The second argument is the player volume, reported as full.
            this.mediaEvents.start(duration, 1.0f);
        }
    }

    @Override
    public AdSession createAdSession() {
        Partner partner = OmidPartnerProvider.getPartner();
        List scripts = buildVerificationScripts();
        // The empty strings are the content URL and custom reference data that OMID's native
        // context accepts.
        AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, this.scriptHolder.getScript(), scripts, "", "");
        Owner owner = Owner.NATIVE;
        // Both impressions and media events are owned by native code, and false leaves
        // verification scripts unisolated.
        AdSession adSession = AdSession.createAdSession(AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, owner, owner, false), adSessionContext);
        // MediaEvents is created right away from the new session, before any playback event can be
        // forwarded.
        this.mediaEvents = MediaEvents.createMediaEvents(adSession);
        return adSession;
    }
}
