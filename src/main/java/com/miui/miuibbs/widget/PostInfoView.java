/*
 * Shows the header of a forum topic or reply: author name, group badge, time, floor label and
 * client source, plus like and reply controls. Every constructor inflates post_info_layout into
 * the view and caches its children, so the setters can run as soon as the view exists. updateTopic
 * and updatePost fill the text parts from a Topic or a Post and make the author name open that
 * author's home page. The other public methods pass like settings to the embedded LikeImageView or
 * act on the reply container.
 */
package com.miui.miuibbs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.miuibbs.R;
import com.miui.miuibbs.provider.Post;
import com.miui.miuibbs.provider.Topic;
import com.miui.miuibbs.provider.User;
import com.miui.miuibbs.util.ActionUtil;
import com.miui.miuibbs.util.FormatUtil;
import com.miui.miuibbs.util.UiUtil;
import com.miui.miuibbs.utility.ShapeBuilder;

public class PostInfoView extends FrameLayout {
    private TextView mAuthorName;
    private TextView mAuthorGroup;
    private TextView mDateline;
    private TextView mPosition;
    private TextView mFromClient;
    private View flReply;
    private LikeImageView likeImageView;

    public PostInfoView(Context context) {
        super(context);
        init();
    }

    public PostInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout is inflated with this view as its root, so its children are attached directly
     * here; every setter below relies on the fields looked up here.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.post_info_layout, this);
        mAuthorName = UiUtil.findTextViewById(this, R.id.author_name);
        mAuthorGroup = UiUtil.findTextViewById(this, R.id.author_group);
        mDateline = UiUtil.findTextViewById(this, R.id.dateline);
        mPosition = UiUtil.findTextViewById(this, R.id.position);
        mFromClient = UiUtil.findTextViewById(this, R.id.from_client);
        flReply = UiUtil.findById(this, R.id.flReply);
        likeImageView = (LikeImageView) UiUtil.findById(this, R.id.likeImageView);
    }

    private void setAuthorName(String authorName) {
        mAuthorName.setText(authorName);
    }

    /**
     * The value goes straight to setTextColor, so it is used as a packed color value and is not
     * looked up as a resource.
     */
    private void setAuthorColor (int colorRes){
        mAuthorName.setTextColor(colorRes);
    }

    /**
     * The group id string is parsed by FormatUtil.parseInt, and the result picks both the badge
     * background color and the badge text color through User; the background is a new rectangle
     * drawable built for each call.
     */
    private void setAuthorGroup(String groupid, String authorGroup) {
        mAuthorGroup.setText(authorGroup);
        Integer id = FormatUtil.parseInt(groupid);
        Drawable labelBg = new ShapeBuilder(getContext(), R.drawable.solid_transparent_rectangle).setSolidColor(User.getGroupBgColorRes(id)).create();
        mAuthorGroup.setBackground(labelBg);
        mAuthorGroup.setTextColor(ContextCompat.getColor(getContext(),User.getGroupTextColorRes(id)));
    }

    /**
     * Forces the date view visible each time it is filled, so a reused view shows the date even if
     * it was hidden before.
     */
    private void setDateline(String dateline) {
        mDateline.setVisibility(VISIBLE);
        mDateline.setText(dateline);
    }

    /**
     * The switch uses the position cast to int, while the default label formats the original long:
     * 1 gives the topic-author label, 2 and 3 the first and second position labels, and 7 gives
     * the floor string filled with "7".
     */
    private void setPosition(long position) {
        String positionTxt;
        switch ((int) position) {
            case 1:
                positionTxt = getContext().getString(R.string.topic_author);
                break;
            case 2:
                positionTxt = getContext().getString(R.string.first_position);
                break;
            case 3:
                positionTxt = getContext().getString(R.string.second_position);
                break;
            default:
                positionTxt = getContext().getString(R.string.floor, String.valueOf(position));
        }
        mPosition.setText(positionTxt);
    }

    /**
     * The cut is applied to the whole formatted string at its first hyphen, so a formatted text
     * such as "from X-Y" is shown as "from X".
     */
    private void setFromClient(String fromClient) {
        String string = getContext().getString(R.string.from, fromClient);
        if (string.contains("-")) {
            string = string.substring(0, string.indexOf("-"));
        }
        mFromClient.setText(string);
    }

    /**
     * Each call sets a new listener that replaces the previous one, so a reused view opens the
     * home page of the author it was last bound to.
     */
    private void setAuthorNameViewHomePage(final String authorId) {
        mAuthorName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionUtil.viewHomePage(v.getContext(), authorId);
            }
        });
    }

    /**
     * A topic is always labelled as position 1, which shows the topic-author label.
     */
    public void updateTopic(Topic topic) {
        setAuthorName(topic.getAuthor());
        setAuthorGroup(topic.getGroupid(), topic.getGrouptitle());
        setDateline(topic.getDatelineString(getContext()));
        setPosition(1);
        setFromClient(topic.getFromClient());
        setAuthorNameViewHomePage(topic.getAuthorid());
    }

    public void updatePost(Post post) {
        setAuthorName(post.author);
        setAuthorGroup(post.groupid, post.grouptitle);
        // A post's dateline is shown as relative time, while a topic supplies its own formatted
        // date string.
        setDateline(FormatUtil.formateRelativeTime(getContext(), post.dateline));
        setPosition(post.position);
        setFromClient(post.fromClient);
        setAuthorNameViewHomePage(post.authorid);
    }

    /**
     * The color is set after the post fields are filled; the one-argument updatePost never touches
     * the color, so a reused view keeps the last color set here.
     */
    public void updatePost(Post post, int authorColor) {
        updatePost(post);
        setAuthorColor(authorColor);
    }

    /**
     * From here on each method passes its argument to the LikeImageView or to the reply container
     * found in init.
     */
    public  void setLikeCount(String likeCount){
        likeImageView.setLikeCount(likeCount);
    }

    public void setOnLikeClickListener(OnClickListener onClickListener){
        likeImageView.setOnLikeIconClickListener(onClickListener);
    }

    public void setOnReplyClickListener(OnClickListener onClickListener){
        flReply.setOnClickListener(onClickListener);
    }

    public void setLikeImageViewBackground(int sourceId){
        likeImageView.setLikeIconBackground(sourceId);
    }

    public void initLikeStatus(boolean isLike){
        likeImageView.initLikeStatus(isLike);
    }

    public void updateLikeStatus(){
        likeImageView.updateLikeStatus();
    }

    public void setAnimTextColor(int color){
        likeImageView.setAnimTextColor(color);
    }

    public void setLikeCountTextColor(int color){
        likeImageView.setLikeCountTextColor(color);
    }

    public void hideLikeView(){
        likeImageView.hideLikeView();
    }

    /**
     * GONE removes the reply container from the layout, so it takes up no space.
     */
    public void hideReplyView(){
        flReply.setVisibility(GONE);
    }

}
