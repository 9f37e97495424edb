/*
 * Binds a list of recent conversations, one MessagesInfoBean per row, into rows showing a circular
 * user image, the full name, a message preview, an unread badge and a short date. getView reuses
 * rows through a ViewHolder stored in the tag and reads every field straight from the bean at that
 * position. Date strings are parsed with the pattern yyyy-MM-dd HH:mm:ss; getFormattedDate turns
 * them into dd/MM/yy for the time column, and getTimeDifference with getDayOfWeek builds a
 * relative label from the same pattern.
 */
package com.tordalia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.tordalia.R;
import com.tordalia.models.MessagesInfoBean;
import com.tordalia.utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecentMsgsListAdapter extends BaseAdapter {

    private Activity activity;
    private List<MessagesInfoBean> recentMsgsList;
    private LayoutInflater layoutInflater;
    private int imageWidth;

    public RecentMsgsListAdapter(Activity activity, List<MessagesInfoBean> recentMsgsList) {
        this.activity = activity;
        this.recentMsgsList = recentMsgsList;
        this.layoutInflater = LayoutInflater.from(this.activity);
        this.imageWidth = (int) this.activity.getResources().getDimension(R.dimen.user_image_width_list);
    }

    @Override
    public int getCount() {
        return recentMsgsList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the bean, so callers that need the message must
        // index the list they passed in.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.recentusermsgslist_row_layout, null);
            holder.iv_userImage = (ImageView) view.findViewById(R.id.iv_userImage);
            holder.tv_unreadMsgsCount = (TextView) view.findViewById(R.id.tv_unreadMsgsCount);
            holder.tv_msg = (TextView) view.findViewById(R.id.tv_msg);
            holder.tv_userName = (TextView) view.findViewById(R.id.tv_userName);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Picasso.with(activity)
                .load(recentMsgsList.get(position).getImage() + "&w=" + imageWidth + "&h=" + imageWidth + "&zc=1")
                .transform(new CircleTransformation()).into(holder.iv_userImage);
        holder.tv_userName.setText(recentMsgsList.get(position).getFname() + " " + recentMsgsList.get(position).getLname());
        // Types "2" and "4" show the fixed labels Image and Location in place of the message text,
        // and any other type shows getMessage; getType must not be null, since equals is called on
        // it.
        if(recentMsgsList.get(position).getType().equals("2"))
            holder.tv_msg.setText("Image");
        else if(recentMsgsList.get(position).getType().equals("4"))
            holder.tv_msg.setText("Location");
        else
            holder.tv_msg.setText(recentMsgsList.get(position).getMessage());

        // Both branches set visibility because rows are recycled: a row that last showed an unread
        // badge must hide it again when reused for a read conversation. Only "y", in either case,
        // counts as read.
        if(recentMsgsList.get(position).getRead().equalsIgnoreCase("y"))
            holder.tv_unreadMsgsCount.setVisibility(View.GONE);
        else {
            holder.tv_unreadMsgsCount.setVisibility(View.VISIBLE);
            holder.tv_unreadMsgsCount.setText(recentMsgsList.get(position).getUnread_count());
        }
       
        
        holder.tv_time.setText(getFormattedDate(recentMsgsList.get(position).getCreatedOn()));

        return view;
    }

    static class ViewHolder {
        ImageView iv_userImage;
        TextView tv_unreadMsgsCount, tv_msg, tv_userName, tv_time;


    }
    
    /**
     * Returns the empty string when the input is null or does not match the pattern, so the time
     * column goes blank instead of the call failing.
     */
    private String getFormattedDate(String date) {
		String dateInFormat = "";
		SimpleDateFormat stringDateFomat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date temp;
		try {
			temp = stringDateFomat.parse(date);
			SimpleDateFormat stringDate = new SimpleDateFormat(
					"dd/MM/yy");
			dateInFormat = stringDate.format(temp);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateInFormat;
	}

    
    @SuppressLint("SimpleDateFormat")
    private String getTimeDifference(MessagesInfoBean messagesInfoBean) {
        String timeDifference="";
        long createdOnMillis;
        SimpleDateFormat stringDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        try {
            createdOnMillis = stringDateFormat.parse(messagesInfoBean.getCreatedOn()).getTime();
            long nowMillis=(new Date()).getTime();
            // Whole days come from integer division: a 36-hour gap gives 129,600,000 / 86,400,000
            // = 1, so the weekday is used, while anything under 24 hours gives 0 and shows Today.
            long daysElapsed=(nowMillis - createdOnMillis)/(1000 * 60 * 60 * 24);
            // A createdOn later than now gives a negative count, which skips both day cases and
            // falls through to getDate.
            if(daysElapsed==0)
                timeDifference="Today";
            else if(daysElapsed>0 && daysElapsed<=7)
                timeDifference=getDayOfWeek(messagesInfoBean.getCreatedOn());
            else
                timeDifference=messagesInfoBean.getDate();
        } catch (ParseException e) {
            e.printStackTrace();
            timeDifference=messagesInfoBean.getDate();
        } catch (Exception e) {
            e.printStackTrace();
            timeDifference=messagesInfoBean.getDate();
        }
        return timeDifference;


    }

    @SuppressLint("SimpleDateFormat")
    private String getDayOfWeek(String dateString) {
        SimpleDateFormat stringDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dayOfTheWeek = "";
        try {
            Date date=stringDateFormat.parse(dateString);
            // Uses the default locale, so the abbreviation follows the device language.
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEE"); // the day of the week abbreviated
            dayOfTheWeek=simpleDateformat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays empty when parsing fails.
        return dayOfTheWeek;
    }

}
