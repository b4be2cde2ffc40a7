/*
 * initView builds the views once per instance: a text view, a row of equal-width thumbnail cells
 * followed by a "+N" label, and a container for sub-comments. updateData hands the segments to the
 * shared FolderMessageBean and then rebinds every part from it, hiding each part that turns out
 * empty. Because the thumbnail listeners query the bean at click time, they always open the images
 * of the answer bound last, not of the one bound when the listener was made. The sub-comment rows
 * are thrown away and rebuilt on every update.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.Segment;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.PxUtil;
import com.miui.miuibbs.util.UriUtil;

import java.util.List;

/**
 * Folded body of one answer in the Q&A list: its text, up to three thumbnails (with "+N" when the
 * answer has more images), and the answer's sub-comments. Tapping a thumbnail opens the image
 * viewer on all the answer's images. The views are built once and refilled by updateData, since
 * list rows are reused.
 */
public class FolderMessageView extends LinearLayout {

    /**
     * Sets the array size, the number of cells created in initView and the bound of the bind loop
     * in updateData.
     */
    private static final int THUMB_COUNT = 3;
    /**
     * Converted with PxUtil.dp2px; the width of each cell comes from its layout weight instead.
     */
    private static final int THUMB_HEIGHT_DP = 80;

    /**
     * Created once and refilled by updateSegment on each bind; every getter used in updateData
     * reads from it.
     */
    private FolderMessageBean mBean;
    private TextView mMessage;
    private LinearLayout mImageRow;
    private ImageView[] mThumbs = new ImageView[THUMB_COUNT];
    private TextView mMoreImages;
    private LinearLayout mComments;

    public FolderMessageView(Context context) {
        super(context);
        initView();
    }

    public FolderMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FolderMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        mBean = new FolderMessageBean(getContext(), null);

        mMessage = new TextView(getContext());
        // Lets the click spans inside the message text react to taps.
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        addView(mMessage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mImageRow = new LinearLayout(getContext());
        int height = PxUtil.dp2px(getContext(), THUMB_HEIGHT_DP);
        for (int i = 0; i < THUMB_COUNT; i++) {
            // A final copy of the loop index, so each thumbnail opens the viewer at its own
            // position.
            final int index = i;
            mThumbs[i] = new ImageView(getContext());
            mThumbs[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            mThumbs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Thumbnails and the viewer list both skip gifs, so the indexes match.
                    ActionUtil.viewImageList(getContext(), mBean.getAllImageUrls(), index);
                }
            });
            // Width 0 with weight 1 splits the row evenly between the thumbnail cells.
            mImageRow.addView(mThumbs[i], new LayoutParams(0, height, 1));
        }
        mMoreImages = new TextView(getContext());
        mImageRow.addView(mMoreImages, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mImageRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mComments = new LinearLayout(getContext());
        mComments.setOrientation(VERTICAL);
        addView(mComments, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param authorid the answer's author; a sub-comment replying to this author is shown as a
     *                 plain comment, without "reply to".
     */
    public void updateData(List<Segment> segments, Post.SubComment comment, String authorid) {
        // Must run first: the text, the thumbnail list and the image count read below all come
        // from this update.
        mBean.updateSegment(segments);

        SpannableStringBuilder message = mBean.getMessage();
        mMessage.setText(message);
        // An answer without text hides the text view instead of leaving an empty line.
        mMessage.setVisibility(message.length() > 0 ? VISIBLE : GONE);

        List<String> thumbs = mBean.getImageUrlList();
        for (int i = 0; i < THUMB_COUNT; i++) {
            if (i < thumbs.size()) {
                mThumbs[i].setVisibility(VISIBLE);
                // solid_gray_line is the placeholder shown while the image loads.
                ImageUtils.loadImage(mThumbs[i], thumbs.get(i), R.drawable.solid_gray_line);
            } else {
                // INVISIBLE keeps the cell's width, so the shown thumbnails keep their size.
                mThumbs[i].setVisibility(INVISIBLE);
            }
        }
        // For example, if the bean returns 3 thumbnail URLs and counts 5 images, more is 2 and the
        // label reads "+2"; with 2 images and 2 URLs it is 0 and the label is hidden.
        int more = mBean.getImageCount() - thumbs.size();
        mMoreImages.setText("+" + more);
        mMoreImages.setVisibility(more > 0 ? VISIBLE : GONE);
        // An answer without images hides the whole row, including the cells kept INVISIBLE above.
        mImageRow.setVisibility(mBean.getImageCount() > 0 ? VISIBLE : GONE);

        // The view is reused across list rows, so rows from the previous answer are removed before
        // any are added.
        mComments.removeAllViews();
        if (comment != null && comment.list != null) {
            for (Post.SubCommentItem item : comment.list) {
                TextView tv = new TextView(getContext());
                // Needed so the name spans built in buildComment respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(buildComment(item, authorid));
                mComments.addView(tv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // An answer with no sub-comments collapses the container entirely.
        mComments.setVisibility(mComments.getChildCount() > 0 ? VISIBLE : GONE);
    }

    /**
     * "author: message", or "author reply name: message" when replying to someone other than the
     * answer's author. Each name opens that user's home page.
     */
    private CharSequence buildComment(Post.SubCommentItem item, String authorid) {
        Context context = getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String colonName;
        String colonUid;
        // Example: author A replies to B, and B is not the answer's author, so the text is A's
        // name, the reply string, then B's name through reply_colon, with both names linked; if B
        // is the answer's author or replyUsername is empty, it is just A through reply_colon.
        if (!TextUtils.isEmpty(item.replyUsername) && !TextUtils.equals(item.replyUid, authorid)) {
            appendName(builder, item.author, item.authorid);
            builder.append(context.getString(R.string.reply));
            colonName = item.replyUsername;
            colonUid = item.replyUid;
        } else {
            colonName = item.author;
            colonUid = item.authorid;
        }
        // reply_colon puts the name first, so the span covers the name at the start.
        int start = builder.length();
        builder.append(String.format(context.getString(R.string.reply_colon), colonName));
        builder.setSpan(new ToHisSpaceClickSpan(context, colonUid), start, start + colonName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The comment text follows the colon, passed through parseTagLink.
        builder.append(UriUtil.parseTagLink(item.message));
        return builder;
    }

    private void appendName(SpannableStringBuilder builder, String name, String uid) {
        // The span runs from the builder's length before the append to its length after it, so it
        // covers exactly the appended name.
        int start = builder.length();
        builder.append(name);
        builder.setSpan(new ToHisSpaceClickSpan(getContext(), uid), start, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
