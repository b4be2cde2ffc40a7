/*
 * Reduces a post's segment list to what a folded reply needs: one text body, a capped list of
 * preview image URLs, a full list of images for viewing, and an image count. updateSegment
 * rebuilds all of these from scratch each time. The getters hand back the same live objects, so a
 * later update changes what earlier callers hold.
 */
package com.miui.miuibbs.business.qanda.qandadetail;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.miui.miuibbs.provider.ImageUrl;
import com.miui.miuibbs.provider.Segment;
import com.miui.miuibbs.util.ImageUtils;
import com.miui.miuibbs.util.NetWorkStatusManager;
import com.miui.miuibbs.util.StringUtils;
import com.miui.miuibbs.util.UriUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 折叠回复内容配置类 
 *
 */
public class FolderMessageBean {

	/**
	 * Caps only the preview list; the full list and the count are not limited.
	 */
	private static final int IMAGE_LIST_MAX_SIZE = 3;

	private Context mContext;

	private List<String> mToShowImageUrls = new ArrayList<>();
	private int mImageCount;
	private ArrayList<ImageUrl> mAllImageUrls = new ArrayList<>();
	private SpannableStringBuilder mTextBuilder = new SpannableStringBuilder();

	public FolderMessageBean(Context context, List<Segment> segments) {
		mContext = context;
		updateSegment(segments);
	}

	public void updateSegment(List<Segment> segments) {
		// Resets first, so each call replaces the previous content instead of appending to it.
		clearAll();
		if (segments != null && !segments.isEmpty()) {
			for (Segment segment : segments) {
				String tType = segment.type;
				// Text, hidden text and quote segments are concatenated with no separator; segment
				// types other than these and images are ignored.
				if ("txt".equals(tType) || "hide_txt".equals(tType) || "quote".equals(tType)) {
					mTextBuilder.append(UriUtil.parseTagLink(segment.content));
				} else if ("img".equals(tType)) {
					// Counted for every image segment, including GIFs and images past the preview
					// cap.
					mImageCount++;
					addImageUrl(segment);
				}
			}
		}
	}

	private void addImageUrl(Segment segment) {
		// The full list skips images that ImageUtils.isNotGif rejects.
		if (ImageUtils.isNotGif(segment.imgOrg)) {
			mAllImageUrls.add(new ImageUrl(
					segment.imgSmall,
					segment.content, 
					segment.imgOrg,
					segment.orgSize));
		}
		if (mToShowImageUrls.size() < IMAGE_LIST_MAX_SIZE) {
			if (!ImageUtils.isGif(segment.imgOrg)) {
				// 计费网络下优先展示imgSmall
				String imgSmall;
				// On a metered network the small version is preferred when present; otherwise
				// segment.content is used. An empty result is skipped, leaving room under the cap
				// for later images.
				if (StringUtils.notEmpty(segment.imgSmall) && isActiveNetworkMetered()) {
					imgSmall = segment.imgSmall;
				} else {
					imgSmall = segment.content;
				}
				if (StringUtils.notEmpty(imgSmall)) {
					mToShowImageUrls.add(imgSmall);
				}
			}
		}
	}

	private boolean isActiveNetworkMetered() {
		return NetWorkStatusManager.getInstance(mContext).isActiveNetworkMetered();
	}
	
	/**
	 * @return the image urls to show, at most {@link #IMAGE_LIST_MAX_SIZE}, gifs excluded.
	 */
	public List<String> getImageUrlList() {
		return mToShowImageUrls;
	}

	public SpannableStringBuilder getMessage() {
		// Strips trailing newline, tab and carriage-return characters in place, so the stored
		// builder itself gets shorter; for example "hi\n\r" becomes "hi". Spaces are kept.
		int tLength = mTextBuilder.length();
		if (tLength != 0){
			int tIndex = tLength;
			while(tIndex > 0) {
				char tChar = mTextBuilder.charAt(tIndex - 1);
				if (tChar == '\n' || tChar == '\t' || tChar == '\r') {
					mTextBuilder = mTextBuilder.replace(tIndex - 1, tIndex, "");
					tIndex --;
				}else{
					break;
				}
			}
			return mTextBuilder;
		}
		return mTextBuilder;
	}

	public int getImageCount() {
		return mImageCount;
	}

	public ArrayList<ImageUrl> getAllImageUrls() {
		return mAllImageUrls;
	}

	private void clearAll() {
		mToShowImageUrls.clear();
		mAllImageUrls.clear();
		mImageCount = 0;
		mTextBuilder.clear();
	}
}
