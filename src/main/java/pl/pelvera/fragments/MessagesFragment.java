/*
 * Shows a paged list of news messages that can be reloaded by pull-to-refresh, by scrolling to the
 * bottom, or from a menu item. Each load runs the inner getFeeds task. When online, it fetches the
 * current page from the web service and saves or updates each message and its category links in
 * the local database. When offline, it reads that page from the database instead. The rows are
 * then built on the UI thread. The fragment and the task share page, loading and itsAll: loading
 * blocks a second task, page advances after each non-empty result, and itsAll stops scroll paging
 * once a page comes back empty.
 */
package pl.pelvera.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.Application;
import pl.pelvera.MainActivity;
import pl.pelvera.MessageDetailsActivity;
import pl.pelvera.MessageNotificationsListActivity;
import pl.pelvera.R;
import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Messages;
import pl.pelvera.functions.Webservice;
import pl.pelvera.views.ScrollViewExt;
import pl.pelvera.views.ScrollViewListener;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class MessagesFragment extends Fragment implements ScrollViewListener, PullToRefreshAttacher.OnRefreshListener {

    /*
    Oznaczenia isNotification:
    0 - wejście do aplikacji
    1 - wejście z powiadomienia
     */

    ScrollViewExt svContainer;
    LinearLayout llMessagesContainer;

    LayoutInflater inflater;

    ActionBar actionBar;

    /**
     * Next page to request, starting at 1. getFeeds increments it only when a page returns at
     * least one message, and a refresh or a new view resets it to 1.
     */
    int page = 1;

    /**
     * True from a task's onPreExecute until its onPostExecute, so scroll, pull and menu triggers
     * start no second task while one is running.
     */
    boolean loading = false;
    boolean refresh = true;
    /**
     * Set once a load yields no messages. Scroll paging then stops until a refresh or a new view
     * clears it.
     */
    boolean itsAll = false;
    /**
     * Set from the isNotification argument in onCreateView and read in onViewCreated to pick which
     * activity's pull-to-refresh attacher to use.
     */
    boolean isNotification = false;

    /**
     * Attacher held in a static field of the host activity. The task turns its refreshing
     * indicator on at the start of each load and off at the end.
     */
    uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher pullToRefreshAttacher;

    DisplayImageOptions messagesDisplayImageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is reset to standard navigation with this screen's title each time the
        // fragment is created.
        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.wiadomosci);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        Bundle bundle = getArguments();

        // The flag only ever turns on: a missing, empty or false argument leaves isNotification
        // false.
        if (bundle != null) {
            if (!bundle.isEmpty()) {
                if (bundle.getBoolean("isNotification")) {
                    isNotification = true;
                }
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This inflater is used by the task to inflate message rows and the empty-list notice.
        inflater = (LayoutInflater) getSupportApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One placeholder image covers loading, an empty URL and failure. Images are disc-cached
        // and decoded as RGB_565, which uses two bytes per pixel instead of four.
        messagesDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.messages_placeholder)
                .showImageForEmptyUri(R.drawable.messages_placeholder)
                .showImageOnFail(R.drawable.messages_placeholder)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        svContainer = (ScrollViewExt) view.findViewById(R.id.svContainer);
        llMessagesContainer = (LinearLayout) view.findViewById(R.id.llMessagesContainer);

        svContainer.setScrollViewListener(this);

        // The attacher is read from the host activity's static field, so that activity must have
        // set it before this view is created.
        if (isNotification) {
            pullToRefreshAttacher = MessageNotificationsListActivity.pullToRefreshAttacher;
        } else {
            pullToRefreshAttacher = MainActivity.pullToRefreshAttacher;
        }

        // Registering the scroll view makes a pull gesture on it call onRefreshStarted.
        pullToRefreshAttacher.addRefreshableView(svContainer, this);

        // The first page loads as soon as the view exists, unless a task is already running. A
        // new view starts from page 1 again, as a refresh does.
        page = 1;
        refresh = true;
        itsAll = false;
        if (!loading) {
            new getFeeds().execute();
        }
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        int id = scrollView.getId();

        if (id == R.id.svContainer) {
            // Scrolled to bottom
            View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
            // diff is the gap between the last child's bottom and the bottom of the visible area.
            // For example, child bottom 2000, height 800 and scrollY 1200 give 0, which counts as
            // reaching the end. Only an exact 0 starts a load.
            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

            if (diff == 0) {
                if (!loading && !itsAll) {
                    new getFeeds().execute();
                }
            }
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull made while a task runs is ignored. The running task still clears the indicator
        // when it finishes.
        if (!loading) {
            // Old rows are removed before the task starts, so the list stays empty until page 1
            // arrives and onPostExecute appends it.
            llMessagesContainer.removeAllViews();
            page = 1;
            refresh = true;
            itsAll = false;

            new getFeeds().execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alerts_messages_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;

        // The refresh item repeats the pull-to-refresh reset. Other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.refreshView:
                if (!loading) {
                    llMessagesContainer.removeAllViews();
                    page = 1;
                    refresh = true;
                    itsAll = false;

                    new getFeeds().execute();
                }
                break;
            default:
                done = super.onOptionsItemSelected(item);
        }

        return done;
    }

    /**
     * Loads one page of messages off the UI thread, then appends a row for each one. The messages
     * list is filled in doInBackground and read afterwards in onPostExecute.
     */
    public class getFeeds extends AsyncTask<Void, Void, Void> {
        /**
         * Created with the host activity as its context, so the task must be constructed while the
         * fragment is attached.
         */
        DBHandler dbHandler;
        /**
         * Filled by parseFromWeb or replaced by the result of parseFromDb. onPostExecute treats a
         * null or empty list the same way.
         */
        ArrayList<Messages> messages = new ArrayList<Messages>();

        public getFeeds() {
            dbHandler = new DBHandler(getSupportActivity());
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before doInBackground starts, so a trigger arriving during the
            // load sees it.
            loading = true;
            pullToRefreshAttacher.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Online, the page comes from the web service. Offline, the same page number is read
            // from the local database.
            if (Application.checkConnectivityStatus(false)) {
                String login = Application.userPreferences.getString("login", "");

                Webservice webservice = new Webservice("getLastNews");

                webservice.addProperty("login", login);
                webservice.addProperty("page", page);

                // parseFromWeb treats an empty string or call_error as no data, which leaves the
                // list empty.
                String response = webservice.call();

                parseFromWeb(response);
            } else {
                parseFromDb();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // An empty result ends paging. A failed or empty web call therefore looks the same as
            // reaching the end of the list.
            if (messages != null && messages.size() > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

                String title;
                String category;
                String image;
                int readed;

                long time;
                Date date;

                for (Messages message : messages) {
                    title = message.getTitle();
                    category = message.getCategory();
                    image = message.getImage();
                    readed = message.getReaded();
                    time = message.getTime();

                    date = new Date(time);

                    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.alert_message_element);
                    // The Messages object is stored on the row's tag so the click handler can read
                    // the data of the row that was tapped.
                    row.setTag(message);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Messages message = (Messages) view.getTag();

                            int id = message.getId();
                            String title = message.getTitle();
                            String description = message.getDescription();
                            String category = message.getCategory();
                            String image = message.getImage();
                            String link = message.getLink();
                            long time = message.getTime();

                            Bundle bundle = new Bundle();

                            bundle.putInt("id", id);
                            bundle.putString("title", title);
                            bundle.putString("description", description);
                            bundle.putString("image", image);
                            bundle.putString("category", category);
                            bundle.putString("link", link);
                            bundle.putLong("time", time);

                            Intent intent = new Intent(getSupportApplication(), MessageDetailsActivity.class);
                            intent.putExtras(bundle);

                            startActivity(intent);

                            // After the details screen opens, the title gets the normal colour, so
                            // the row shows as read on screen.
                            TextView tvTitle = (TextView) view.findViewById(R.id.tvMessageTitle);
                            tvTitle.setBackgroundColor(getResources().getColor(R.color.message_title_normal));
                        }
                    });

                    TextView tvTitle = (TextView) row.findViewById(R.id.tvMessageTitle);
                    TextView tvCategory = (TextView) row.findViewById(R.id.tvMessageCategory);
                    TextView tvDate = (TextView) row.findViewById(R.id.tvMessageDate);
                    ImageView ivPhoto = (ImageView) row.findViewById(R.id.ivMessageImage);

                    // Only unread messages get a title colour here. Read rows keep the layout's
                    // default background. The row's resources serve even when the user has left
                    // this screen.
                    if (readed == 0) {
                        tvTitle.setBackgroundColor(tvTitle.getResources().getColor(R.color.message_title_unreaded));
                    }

                    tvTitle.setText(title);
                    tvCategory.setText(category);
                    // Selecting the category view lets a marquee ellipsize scroll a long category
                    // list, if the layout enables it.
                    tvCategory.setSelected(true);
                    tvDate.setText(dateFormat.format(date));

                    // The image loads asynchronously into the row's view, using the options built
                    // in onViewCreated.
                    ImageLoader.getInstance().displayImage(image, ivPhoto, messagesDisplayImageOptions);

                    llMessagesContainer.addView(row);
                }

                // page advances only after a non-empty result, so the next scroll asks for the
                // following page.
                page++;
            } else {
                // The notice appears only when the first page is empty. An empty later page just
                // ends paging.
                if (page == 1) {
                    TextView info = (TextView) inflater.inflate(R.layout.alerts_messages_info);
                    llMessagesContainer.addView(info);
                }

                itsAll = true;
            }

            // Cleared only after this page's rows are added, so no new load starts before then.
            loading = false;

            pullToRefreshAttacher.setRefreshComplete();
        }

        /**
         * Turns a getLastNews response into messages and syncs them to the database. Only status 0
         * with a news array is read. A JSON or date parse error stops the loop, and any messages
         * added before it are kept.
         */
        private void parseFromWeb(String response) {
            if (!response.equals("") && !response.equals("call_error")) {
                try {
                    JSONObject object = new JSONObject(response);

                    int status = object.getInt("status");

                    if (status == 0) {
                        JSONArray messagesArray = object.getJSONArray("news");

                        if (messagesArray.length() > 0) {
                            // Publish dates are parsed in the device's default time zone and
                            // converted to epoch milliseconds.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                            for (int i = 0; i < messagesArray.length(); i++) {
                                JSONObject singleMessage = messagesArray.getJSONObject(i);

                                String title = singleMessage.getString("title");
                                String publishDate = singleMessage.getString("publish_date");
                                String description = singleMessage.getString("content");
                                String link = singleMessage.getString("link");
                                String image = singleMessage.getString("foto_url");
                                String category = "";

                                long time = dateFormat.parse(publishDate).getTime();

                                JSONArray categoryArray = singleMessage.getJSONArray("category");

                                ArrayList<Integer> categoryIds = new ArrayList<Integer>();

                                // Category names are joined with a comma and space, so names A and
                                // B give "A, B". Their ids are kept for the link table.
                                for (int y = 0; y < categoryArray.length(); y++) {
                                    JSONObject singleCategory = categoryArray.getJSONObject(y);

                                    String categoryName = singleCategory.getString("name");

                                    categoryIds.add(singleCategory.getInt("id"));

                                    if (y == 0) {
                                        category = categoryName;
                                    } else {
                                        category = category + ", " + categoryName;
                                    }
                                }

                                // The publish time is the lookup key. A stored message with the
                                // same time is updated in place, so items with equal times share
                                // one record.
                                Messages message = dbHandler.findMessage(time);

                                int messageId;

                                if (message == null) {
                                    // New messages start unread (0). The row id returned by
                                    // addMessage becomes the message id.
                                    message = new Messages(title, description, link, image, category, time, 0);
                                    messageId = (int) dbHandler.addMessage(message);
                                    message.setId(messageId);
                                } else {
                                    messageId = message.getId();

                                    dbHandler.updateMessage(messageId, title, description, link, image, category);

                                    // The rebuilt object keeps the stored read flag, so a message
                                    // read earlier still shows as read after a reload.
                                    message = new Messages(title, description, link, image, category, time, message.getReaded());
                                    message.setId(messageId);
                                }

                                // Category links are rebuilt from scratch: the message's old links
                                // are removed, then one link is added per category id. This step
                                // is skipped when the id is not positive.
                                if (messageId > 0) {
                                    dbHandler.removeConnectionByMessage(messageId);

                                    for (int categoryId : categoryIds) {
                                        dbHandler.addConnection(categoryId, messageId);
                                    }
                                }

                                messages.add(message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        private void parseFromDb() {
            // The page number goes to the database query. Its result replaces the list and may be
            // empty or null.
            messages = dbHandler.getMessages(page);
        }
    }
}
