/*
 * Rebuilds its children from a post's segment list each time fillSegment runs. Text-like segments
 * are gathered in one SpannableStringBuilder; each image, video or quote first flushes that
 * builder into a text view and then adds its own child, so the views follow segment order. Non-gif
 * images are recorded in mImageList and mImageViews at matching indexes, which setImageList relies
 * on to swap in originals. Video WebViews are tracked so that the host's onResume, onPause and
 * onDestroy reach them, and fillSegment ends the old ones before building new ones.
 */
package com.miui.miuibbs.widget;

import android.app.Fragment;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.QuoteSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.TopicViewFragment;
import com.miui.miuibbs.provider.ImageUrl;
import com.miui.miuibbs.provider.Segment;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.util.UriUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a post body from its segments, top to bottom. Runs of text, hidden text and faces go into
 * one text view; an image, a video or a quote ends the run and gets a view of its own. Tapping an
 * image opens the viewer on all the post's (non-gif) images; a gif opens the gif viewer.
 * Subclasses pick the text layout; by default it is msg_segment_text_view, whose root is a
 * TextView.
 */
public class SegmentLinearView extends LinearLayout {

    private Fragment mFragment;
    private FrameLayout mVideoContainer;
    /**
     * Holds only non-gif images, in the order of the positions handed to the viewer on tap.
     */
    private ArrayList<ImageUrl> mImageList = new ArrayList<ImageUrl>();
    /**
     * One view per entry of mImageList, in the same order.
     */
    private List<UrlImageView> mImageViews = new ArrayList<UrlImageView>();
    private List<WebView> mVideoViews = new ArrayList<WebView>();

    public SegmentLinearView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SegmentLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public SegmentLinearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /**
     * With a fragment set, the image viewer is started for a result (REQUEST_SHOW_ORI_IMAGE), so
     * the fragment can hand the returned list back through setImageList.
     */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Where a video goes when it is played full screen. Without one, videos only play inline.
     */
    public void setVideoContainer(FrameLayout videoContainer) {
        mVideoContainer = videoContainer;
    }

    public ArrayList<ImageUrl> getImageList() {
        return mImageList;
    }

    /**
     * Takes the list returned by the image viewer, which must match the shown images one to one.
     * Images whose original was loaded there show the original here too.
     */
    public void setImageList(ArrayList<ImageUrl> imageList) {
        mImageList = imageList;
        // Only entries flagged as loaded get a reload; the others keep the image already shown.
        for (int i = 0; i < mImageList.size(); i++) {
            if (mImageList.get(i).getIsLoadOri()) {
                // The view at the same index gets the original url through the same loadLimitImage
                // call used when the image was added.
                ImageUtils.loadLimitImage(mImageViews.get(i), mImageList.get(i).getOriImageUrl(), null);
            }
        }
    }

    public void fillSegment(List<Segment> segments) {
        fillSegment(segments, null);
    }

    /**
     * Replaces whatever was shown before.
     *
     * @param prefix text put before the first text of the post (e.g. "reply to name:"), or null
     */
    public void fillSegment(List<Segment> segments, CharSequence prefix) {
        // Old video WebViews are ended through UiUtil.terminateWebView and forgotten before their
        // views are removed, so mVideoViews only ever holds the current post's videos.
        onDestroy();
        removeAllViews();
        // A new list, so one already handed to the image viewer is left as it was.
        mImageList = new ArrayList<ImageUrl>();
        // Cleared together with the new image list, so both are aligned from index 0 again.
        mImageViews.clear();

        SpannableStringBuilder text = new SpannableStringBuilder();
        if (prefix != null) {
            // The prefix joins the first text run and shares a view with the post's opening text.
            // If the post starts with an image, the prefix is flushed into a view of its own above
            // it.
            text.append(prefix);
        }
        // MissionInfo.getInstruction gives null when its segments fail to parse.
        if (segments == null) {
            segments = new ArrayList<Segment>();
        }
        // Any segment type other than these six is skipped and gets no view.
        for (Segment segment : segments) {
            if (Segment.TXT.equals(segment.type) || Segment.HIDE_TXT.equals(segment.type)) {
                text.append(UriUtil.parseTagLink(segment.content));
            } else if (Segment.FACE.equals(segment.type)) {
                // Each face gets its own span, made with a transparent placeholder drawable and
                // given the face's url.
                UrlDrawableSpan face = new UrlDrawableSpan(getContext(), R.drawable.solid_transparent_rectangle);
                face.setDrawableUrl(segment.content);
                // The span draws over one placeholder character.
                int start = text.length();
                text.append("\uFFFC");
                text.setSpan(face, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (Segment.IMG.equals(segment.type)) {
                // Flushing first keeps any text that came before the image above it.
                flushText(text);
                addImageView(segment);
            } else if (Segment.VIDEO.equals(segment.type)) {
                flushText(text);
                addVideoView(segment.content);
            } else if (Segment.QUOTE.equals(segment.type)) {
                flushText(text);
                SpannableStringBuilder quote = UriUtil.parseTagLink(segment.content);
                // The QuoteSpan covers the whole quote, which gets its own text view and is never
                // merged with the text around it.
                quote.setSpan(new QuoteSpan(), 0, quote.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                addTextView(quote);
            }
        }
        // Shows any text after the last block segment; for an empty list this shows only the
        // prefix, or nothing.
        flushText(text);
    }

    /**
     * Shows the text gathered so far, if any, and empties the builder.
     */
    private void flushText(SpannableStringBuilder text) {
        if (text.length() > 0) {
            // A separate copy is shown, because the builder is cleared and reused for the next
            // run.
            addTextView(text.subSequence(0, text.length()));
            text.clear();
        }
    }

    protected void addTextView(CharSequence content) {
        addTextView(content, R.layout.msg_segment_text_view);
    }

    /**
     * The layout's root must be a TextView. Links in the content are clickable.
     */
    protected void addTextView(CharSequence content, int layout) {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(layout, this, false);
        textView.setText(content);
        // Needed so that clickable spans in the text react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(textView);
    }

    private void addImageView(final Segment segment) {
        UrlImageView imageView = new UrlImageView(getContext());
        // Keeps the picture's proportions when it is narrower than the picture.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setUrl(segment.content);
        ImageUtils.loadLimitImage(imageView, segment.content, null);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A gif, judged by its original url, is not added to mImageList. It is therefore left out
        // of the image viewer and out of setImageList's index matching.
        if (ImageUtils.isGif(segment.imgOrg)) {
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionUtil.viewGifImage(getContext(), segment.imgOrg);
                }
            });
            return;
        }
        // Taken before the add, so it is this image's index in mImageList; e.g. the third non-gif
        // image gets 2.
        final int position = mImageList.size();
        mImageList.add(new ImageUrl(segment.imgSmall, segment.content, segment.imgOrg, segment.orgSize));
        mImageViews.add(imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null) {
                    // mImageList is read at tap time, so a list set through setImageList is the
                    // one the viewer gets.
                    ActionUtil.viewImageList(mFragment, mImageList, position,
                            TopicViewFragment.REQUEST_SHOW_ORI_IMAGE);
                } else {
                    ActionUtil.viewImageList(getContext(), mImageList, position);
                }
            }
        });
    }

    /**
     * The video page plays inline; its full-screen view is put into the video container.
     */
    private void addVideoView(String url) {
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mVideoContainer == null) {
                    // With no container, the full-screen request is declined at once by telling
                    // the page that the custom view is hidden.
                    callback.onCustomViewHidden();
                    return;
                }
                mVideoContainer.addView(view);
                mVideoContainer.setVisibility(VISIBLE);
            }

            @Override
            public void onHideCustomView() {
                if (mVideoContainer != null) {
                    mVideoContainer.removeAllViews();
                    mVideoContainer.setVisibility(GONE);
                }
            }
        });
        webView.loadUrl(url);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Recorded so that onResume, onPause and onDestroy reach it.
        mVideoViews.add(webView);
    }

    /**
     * Resumes every tracked video WebView; it is meant to pair with onPause in the host's
     * lifecycle.
     */
    public void onResume() {
        for (WebView webView : mVideoViews) {
            webView.onResume();
        }
    }

    /**
     * Pauses the videos, so none keeps playing while the screen is away.
     */
    public void onPause() {
        for (WebView webView : mVideoViews) {
            webView.onPause();
        }
    }

    public void onDestroy() {
        for (WebView webView : mVideoViews) {
            // Ends every video WebView. After the clear, onResume and onPause reach none of them
            // until fillSegment adds new ones.
            UiUtil.terminateWebView(webView);
        }
        mVideoViews.clear();
    }
}
