/*
 * Runs a feed reader on a MIDP device: one MIDlet builds every screen (feed list, item list,
 * new-feed form, preferences form, description box, register form) and handles all of their
 * commands in commandAction. startApp loads the static prefs table and the feeds vector, then
 * schedules background updates on a Timer. The preferences set the list fonts, the item limit
 * passed to each fetch, the update interval and which command selecting an item fires.
 * refreshFeedList appends one row per feed in vector order, so a feedList row index is used
 * directly as an index into feeds. Fetches run on FeedRetriever threads or FeedUpdateTask timer
 * tasks, while saveFeed and removeFeed keep the vector and the record stores in step.
 */
package com.seldevo.j2me.feed.ui;

import com.seldevo.j2me.feed.FeedChannel;
import com.seldevo.j2me.feed.FeedItemStore;
import com.seldevo.j2me.feed.FeedStore;
import com.seldevo.j2me.feed.PrefStore;
import com.seldevo.j2me.html.Node;
import com.seldevo.j2me.html.Text;
import com.seldevo.j2me.html.Tokenizer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the CommandListener of every screen and alert it creates: the constructor builds the
 * screens, and startApp loads their data.
 */
public class FeedReaderMIDlet extends MIDlet implements CommandListener
{

    /**
     * Preference key for the background update interval in minutes, where "0" means no scheduled
     * updates.
     */
    public static final String PREF_UPDATE_INTERVAL_KEY="updateint";

    /**
     * All commands are created once in the static block. commandAction matches them by reference,
     * so two commands with the same label (the two Delete, OK and Register pairs, and the Browse
     * and Preview variants) still lead to different actions.
     */
    private static final Command aboutCommand;
    private static final Command newFeedCommand;
    private static final Command okFeedCommand;
    private static final Command backCommand;
    private static final Command browseItemCommand;
    private static final Command browseItemAltCommand;
    private static final Command cancelCommand;
    private static final Command previewItemCommand;
    private static final Command previewItemAltCommand;
    private static final Command viewCommand;
    private static final Command submitCodeCommand;
    private static final Command exitCommand;
    private static final Command preferencesCommand;
    private static final Command registerCommand;
    private static final Command confirmDeleteCommand;
    private static final Command deleteFeedCommand;
    private static final Command okPrefsCommand;
    private static final Command updateCommand;
    private static final Command updateAllCommand;

    /**
     * Name of the record store, and also the byte value written to its first record to mark the
     * copy as registered.
     */
    public static final String REGISTRATION_STORE_NAME = "disco";

    /**
     * Preference key for the action a selected item runs; its value is ACTION_BROWSE or
     * ACTION_DESCRIPTION.
     */
    public static final String PREF_ITEM_DEFAULT_KEY = "itemdefault";
    public static final String ACTION_BROWSE = "b";
    public static final String ACTION_DESCRIPTION = "d";

    /**
     * Holds one of the Font.SIZE_* constants written as a decimal string, which is parsed back
     * with Integer.parseInt wherever a list font is built.
     */
    public static final String PREF_FONT_SIZE_KEY = "fontsize";

    /**
     * Preference key for the per-feed item limit passed to each fetch; the choice table labels "0"
     * as Unlimited.
     */
    public static final String PREF_MAX_ITEMS_KEY = "maxitems";

    private static Font defaultFont;

    /**
     * Runs before any instance exists, so the commands and choice tables are ready when the
     * constructor fills the lists and forms.
     */
    static
    {
        exitCommand = new Command("Exit", Command.EXIT, 0);
        newFeedCommand = new Command("New", Command.ITEM, 0);
        confirmDeleteCommand = new Command("Delete", Command.ITEM, 1);
        deleteFeedCommand = new Command("Delete", Command.ITEM, 1);
        updateCommand = new Command("Update", Command.ITEM, 0);
        updateAllCommand = new Command("Update All", Command.ITEM, 1);
        viewCommand = new Command("View", Command.ITEM, 0);
        preferencesCommand = new Command("Preferences", Command.ITEM, 0);
        browseItemCommand = new Command("Browse", "Browse Item", Command.ITEM, 0);
        // The Alt variants differ only in priority 1, so whichever of Browse or Preview is the
        // chosen default action has the lower priority value and appears first.
        browseItemAltCommand = new Command("Browse", "Browse Item", Command.ITEM, 1);
        previewItemCommand = new Command("Preview", "Preview Item", Command.ITEM, 0);
        previewItemAltCommand = new Command("Preview", "Preview Item", Command.ITEM, 1);
        backCommand = new Command("Back", Command.BACK, 0);
        cancelCommand = new Command("Cancel", Command.ITEM, 0);
        okFeedCommand = new Command("OK", Command.ITEM, 0);
        okPrefsCommand = new Command("OK", Command.ITEM, 0);
        aboutCommand = new Command("About", Command.ITEM, 1);
        registerCommand = new Command("Register", Command.ITEM, 1);
        submitCodeCommand = new Command("Register", Command.ITEM, 1);

        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        // Each choice row is {label shown in the ChoiceGroup, value stored in prefs}. Row order
        // equals the ChoiceGroup index, which showPreferences and savePrefs rely on when they
        // convert between the two.
        fontSizeChoices = new String[][]
        {
            new String[] {"Small", String.valueOf(Font.SIZE_SMALL)},
                    new String[] {"Medium", String.valueOf(Font.SIZE_MEDIUM)},
                    new String[] {"Large", String.valueOf(Font.SIZE_LARGE)}
        };

        maxItemsChoices = new String[][]
        {
            new String[] {"Unlimited", "0"},
                    new String[] {"5", "5"},
                    new String[] {"10", "10"},
                    new String[] {"15", "15"}
        };

        // Values are minutes; scheduleUpdates and startApp multiply them by 60000 to get Timer
        // milliseconds.
        updateIntervalChoices = new String[][]
        {
            new String[] {"Never", "0"},
                    new String[] {"15 Minutes", "15"},
                    new String[] {"30 Minutes", "30"},
                    new String[] {"1 Hour", "60"},
                    new String[] {"6 Hours", "360"},
        };

        itemDefaultChoices = new String[][]
        {
            new String[] {"Browse", ACTION_BROWSE},
            new String[] {"Description", ACTION_DESCRIPTION}
        };
    }

    private Form newFeedForm;
    private static String[][] updateIntervalChoices;
    private TextBox descriptionBox;
    public Display display;
    private List detailsList;
    protected List feedList;

    /**
     * Stays null until loadFeeds runs; afterwards it is a vector whose element order matches the
     * rows of feedList.
     */
    public Vector feeds = null;
    private static String[][] fontSizeChoices;
    private Gauge progressGauge;
    private static String[][] itemDefaultChoices;
    /**
     * Static, and set by loadRegistration or a successful checkRegistrationCode; it controls the
     * Register command and the feed limit in addFeed.
     */
    public static boolean registered = false;
    private static String[][] maxItemsChoices;
    /**
     * Stays null until loadPrefs runs. It maps the four PREF_* keys to string values and is read
     * wherever a font, item limit or update interval is needed.
     */
    public static Hashtable prefs = null;
    private Form preferencesForm;
    private Form progressForm;
    private Form registerForm;
    private Ticker ticker;
    
    /**
     * Created once in startApp; scheduleUpdates needs it to exist, so it can only run after
     * startApp.
     */
    private Timer updateTimer;
    /**
     * The task currently scheduled, if any. It is cancelled before a new one is made, because a
     * TimerTask cannot be scheduled twice.
     */
    private FeedUpdateTask updateTask;


    /**
     * Builds the screens only. No preference is read here, because prefs stays null until startApp
     * calls loadPrefs.
     */
    public FeedReaderMIDlet()
    {
        
            try
            {
                display = Display.getDisplay(this);

                // Must run before the feed list is filled, because the Register command is added
                // only when registered is still false.
                loadRegistration();

                // Palm platforms keep EXCLUSIVE lists, while all others get IMPLICIT lists, where
                // choosing a row fires the list's select command.
                int mode=List.EXCLUSIVE;
                String platform = System.getProperty("microedition.platform");
                if (platform.indexOf("Palm") > -1)
                    mode=List.EXCLUSIVE;
                else
                    mode=List.IMPLICIT;

                feedList = new List("Subscribed Feeds", mode);
                                
                feedList.addCommand(newFeedCommand);
                feedList.addCommand(viewCommand);
                feedList.addCommand(deleteFeedCommand);
                feedList.addCommand(updateCommand);

                feedList.addCommand(updateAllCommand);

                feedList.addCommand(preferencesCommand);
                feedList.addCommand(aboutCommand);
                if (!registered)
                    feedList.addCommand(registerCommand);
                                
                feedList.addCommand(exitCommand);

                // Choosing a feed row with the select action runs viewCommand, which opens that
                // feed's item list.
                feedList.setSelectCommand(viewCommand);
                feedList.setCommandListener(this);

                //--- feed details list setup

                detailsList = new List("Feed Details", mode);
                // Commands for this list are added in showFeedDetails on each visit, because the
                // default action can change between visits.
                detailsList.setCommandListener(this);
               
                //--- New feed form setup
                newFeedForm = new Form("New Feed");
                newFeedForm.addCommand(okFeedCommand);
                newFeedForm.addCommand(cancelCommand);
                
                String url="http://";
                TextField tf = new TextField("Feed URL", url, 256, TextField.URL);
                tf.setLayout(TextField.LAYOUT_EXPAND | TextField.LAYOUT_VEXPAND);
                tf.setPreferredSize(100,100);
                
                newFeedForm.append(tf);
                
                newFeedForm.setCommandListener(this);

                //--- Preferences form setup

                preferencesForm = new Form("Preferences");

                // The four ChoiceGroups are appended in a fixed order: 0 font size, 1 max items, 2
                // update interval and 3 item default. showPreferences and savePrefs address them
                // by these indexes.
                ChoiceGroup cg = new ChoiceGroup("Font Size", Choice.POPUP);

                for (int i = 0; i < fontSizeChoices.length; i++)
                {
                    cg.append(fontSizeChoices[i][0], null);
                }

                preferencesForm.append(cg);

                cg = new ChoiceGroup("Max most recent items per feed", Choice.POPUP);

                for (int i = 0; i < maxItemsChoices.length; i++)
                {
                    cg.append(maxItemsChoices[i][0], null);
                }

                preferencesForm.append(cg);

                cg = new ChoiceGroup("Choose how often background updates should occur",
                        Choice.POPUP);

                for (int i = 0; i < updateIntervalChoices.length; i++)
                {
                    cg.append(updateIntervalChoices[i][0], null);
                }

                preferencesForm.append(cg);

                cg = new ChoiceGroup("Choose the default action for feed items",
                        Choice.POPUP);

                for (int i = 0; i < itemDefaultChoices.length; i++)
                {
                    cg.append(itemDefaultChoices[i][0], null);
                }

                preferencesForm.append(cg);

                preferencesForm.addCommand(okPrefsCommand);
                preferencesForm.addCommand(cancelCommand);
                preferencesForm.setCommandListener(this);

                // Holds at most 1024 characters; showItemDescription trims longer text to this
                // size before setting it.
                descriptionBox = new TextBox("Description", null, 1024, TextField.ANY);
                descriptionBox.addCommand(browseItemCommand); 
                descriptionBox.addCommand(backCommand);
                descriptionBox.setCommandListener(this);

                FeedStore.seedDefaultFeeds();
            }
            catch (OutOfMemoryError e)
            {
                // OutOfMemoryError is an Error and not an Exception, so it needs its own catch; it
                // is only printed, and no alert is shown.
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println(e.getMessage());
                // Any other startup failure is shown in an alert that stays until dismissed.
                Alert alert = new Alert("Problem Loading from database",
                    e.getMessage(), null, null);

                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
        
    }

    /**
     * Sets registered to true only when record 1 of the registration store holds exactly the store
     * name's bytes. Any exception while reading sets it to false. Closing in finally can itself
     * throw RecordStoreException, which is why the method declares it.
     */
    public void loadRegistration() throws RecordStoreException
    {
        RecordStore registrationRS = null;

        try
        {
            registrationRS = RecordStore.openRecordStore(REGISTRATION_STORE_NAME, true);
            if (registrationRS.getNumRecords()>0)
            {
                // RMS record IDs start at 1, so this reads the first record ever added, which is
                // the one checkRegistrationCode writes.
                byte[] reg = registrationRS.getRecord(1);

                if (REGISTRATION_STORE_NAME.equals(new String(reg)))
                {
                    registered = true;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            registered = false;
        }
        finally
        {
            if (registrationRS != null)
            {
                registrationRS.closeRecordStore();
            }
        }
    }

    /**
     * Each test is a separate if and not an else-if. Every command object appears in exactly one
     * test, so at most one branch runs per call.
     */
    public void commandAction(Command c, Displayable s)
    {
        if (c == viewCommand)
        {
            showFeedDetails();
        }

        if (c == browseItemCommand || c == browseItemAltCommand)
        {
            openItemLink();
        }

        if (c == previewItemCommand || c == previewItemAltCommand)
        {
            showItemDescription();
        }

        if (c == backCommand)
        {
            // From the description box, Back returns to the item list. From anywhere else, it
            // rebuilds the feed list with no selection passed.
            if (display.getCurrent() == descriptionBox)
            {
                display.setCurrent(detailsList);
            }
            else
            {
                refreshFeedList(-1);
            }
        }

        // New only acts while the feed list is showing.
        if (c == newFeedCommand && display.getCurrent() == feedList)
        {
            showNewFeedForm();
        }

        if (c == okFeedCommand)
        {
            addFeed(newFeedForm);
        }

        if (c == updateCommand)
        {
            updateSelectedFeed();
        }


        if (c == updateAllCommand)
        {
            // Update All uses the same path as the background schedule, but with no initial delay.
            scheduleUpdates(true);
        }

        // confirmDeleteCommand comes from the confirmation alert and deletes the feed.
        // deleteFeedCommand on the feed list only opens that alert.
        if (c == confirmDeleteCommand)
        {
            deleteSelectedFeed();
        }

        if (c == deleteFeedCommand)
        {
            confirmDelete(getSelectedFeed());
        }

        // Cancel from any form or alert returns to the rebuilt feed list and keeps the current
        // selection.
        if (c == cancelCommand)
        {
            refreshSelectedFeedList();
        }

        if (c == preferencesCommand)
        {
            showPreferences();
        }

        if (c == okPrefsCommand)
        {
            savePrefs();
        }

        if (c == registerCommand)
        {
            showRegisterForm(feedList);
        }

        if (c == submitCodeCommand)
        {
            checkRegistrationCode();
        }

        if (c == aboutCommand)
        {
            showAbout(feedList);
        }

        if (c == exitCommand)
        {
            // destroyApp does nothing here, so notifyDestroyed is what ends the MIDlet.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so MONTH 0 with
     * minute 5 prints as "1/…" and ":5".
     */
    public String formatDate(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String result = "" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) +
           "/" + c.get(Calendar.YEAR) + "  " + c.get(Calendar.HOUR_OF_DAY) + ":" +
           c.get(Calendar.MINUTE);
        return result;
    }

    /**
     * Fills the table in place with the first row of each choice table (small font, unlimited
     * items, no updates, browse) and returns the same table.
     */
    private Hashtable setDefaultPrefs(Hashtable prefs)
    {
        prefs.put(PREF_FONT_SIZE_KEY, String.valueOf(Font.SIZE_SMALL));
        prefs.put(PREF_MAX_ITEMS_KEY, "0");
        prefs.put(PREF_UPDATE_INTERVAL_KEY, "0");
        prefs.put(PREF_ITEM_DEFAULT_KEY, ACTION_BROWSE);

        return prefs;
    }

    /**
     * Uses indexOf, which compares with equals, to find the feed. The feed is removed from the
     * vector before storage is touched, so it is gone from memory even when the database delete
     * fails, and true is still returned. Returns false only when the feed is not in the vector.
     */
    public boolean removeFeed(FeedChannel feed)
    {
        int i = feeds.indexOf(feed);

        if (i >= 0)
        {
            feeds.removeElementAt(i);

            try
            {
                FeedStore.deleteFeed(feed);
                FeedItemStore.deleteItems(feed);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Alert alert = new Alert("Problem Deleting Feed From Database",
                        e.getMessage(), null, null);

                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, feedList);
            }

            return true;
        }

        return false;
    }


    public void destroyApp(boolean unconditional)
    {
    }

    public void showAbout(Displayable d)
    {
        Image aboutImage = null;

        try
        {
            // Uses the AboutImage application property when it is set and non-empty, otherwise a
            // bundled resource. An IOException leaves the image null, and the alert is shown
            // without one.
            String filename = getAppProperty("AboutImage");

            if (filename == null || "".equals(filename))
            {
                filename = "/res/punch-card.png";
            }

            aboutImage = Image.createImage(filename);
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        String aboutName = getAppProperty("AboutName");
        String aboutCopy = getAppProperty("AboutCopy");
        String aboutUrl = getAppProperty("AboutURL");
        String aboutRegistration = (registered? "Registered" : "Unregistered");

        Alert alert = new Alert(aboutName, aboutCopy + "\n" + aboutUrl + "\nVersion " +
            VERSION + "\n" + aboutRegistration, aboutImage, null);

        alert.setTimeout(Alert.FOREVER);
        // The two-argument setCurrent shows d again once the alert is dismissed.
        display.setCurrent(alert, d);
    }

    public void showNewFeedForm()
    {
        display.setCurrent(newFeedForm);
    }

    public static final String VERSION = "1.0";

    /**
     * Needs a selected feed row. When the feed has items, it rebuilds the item list with the
     * preferred font size. Otherwise it offers an online update through an alert whose Update and
     * Cancel commands are routed back to commandAction.
     */
    public void showFeedDetails()
    {
        FeedChannel feed = getSelectedFeed();

        detailsList.setTitle(feed.getTitle());

        int        size = feed.getItemCount();

        detailsList.deleteAll();

        int        i    = 0;
        if (size > 0)
        {

            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Integer.parseInt((String) prefs.get(PREF_FONT_SIZE_KEY)));

            for (; i < size; i++)
            {
                detailsList.append(feed.getTitleAt(i), null);
            }

            // The font loop is driven by the list's real size and not by the item count.
            int s = detailsList.size();

            for (i = 0; i < s; i++)
            {
                detailsList.setFont(i, font);
            }

            // All item commands are removed and then re-added, so only the pair matching the
            // current item-default preference stays, and Back ends up added last.
            detailsList.removeCommand(browseItemCommand);
            detailsList.removeCommand(browseItemAltCommand);
            detailsList.removeCommand(previewItemCommand);
            detailsList.removeCommand(previewItemAltCommand);
            detailsList.removeCommand(backCommand);
            detailsList.addCommand(defaultBrowseCommand());
            detailsList.addCommand(defaultPreviewCommand());
            detailsList.setSelectCommand(defaultItemCommand());
            detailsList.addCommand(backCommand);

            display.setCurrent(detailsList);

            // Marks the feed as seen, so refreshFeedList draws its row in the plain font.
            feed.setChanged(false);
        }
        else
        {
            Alert a = new Alert("Confirm",
                    "This feed has no items.  Update feed online?", null, null);

            a.setTimeout(Alert.FOREVER);

            a.addCommand(updateCommand);
            a.addCommand(cancelCommand);
            a.setCommandListener(this);
            display.setCurrent(a);
        }
    }

    /**
     * Rebuilds every row from the feeds vector. Feeds whose isChanged is true are drawn bold, and
     * rows are labelled with their item count or "(needs update)" when the count is 0. An index
     * below zero leaves the list's own default selection.
     */
    public void refreshFeedList(int index)
    {
        feedList.deleteAll();

        Enumeration ee = feeds.elements();

        Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Integer.parseInt((String) prefs.get(PREF_FONT_SIZE_KEY)));

        Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Integer.parseInt((String) prefs.get(PREF_FONT_SIZE_KEY)));

        while (ee.hasMoreElements())
        {
            FeedChannel feed = (FeedChannel) ee.nextElement();
            String itemCount = "(needs update)";

            if (feed.getItemCount() > 0)
            {
                itemCount = " (" + feed.getItemCount() + ")";
            }

            try
            {
                feedList.append(feed.getTitle() + itemCount, null);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
        }

        int s = feedList.size();

        // Row i takes its font from feeds.elementAt(i), which relies on one row having been
        // appended per feed in order.
        for (int i = 0; i < s; i++)
        {
            if (((FeedChannel) feeds.elementAt(i)).isChanged())
            {
                feedList.setFont(i, boldFont);
            }
            else
            {
                feedList.setFont(i, plainFont);
            }
        }

        if (index >= 0)
        {
            feedList.setSelectedIndex(index, true);
        }

        display.setCurrent(feedList);
    }

    /**
     * getSelectedIndex returns -1 on an empty list, which refreshFeedList treats as no selection.
     */
    public void refreshSelectedFeedList()
    {
        refreshFeedList(feedList.getSelectedIndex());
    }

    /**
     * Maps each stored value back to its row with indexOfChoice before showing the form. A value
     * with no matching row selects row 0.
     */
    public void showPreferences()
    {
        ((ChoiceGroup) preferencesForm.get(0)).setSelectedIndex(indexOfChoice((
                    String) prefs.get(PREF_FONT_SIZE_KEY), fontSizeChoices), true);

        ((ChoiceGroup) preferencesForm.get(1)).setSelectedIndex(indexOfChoice((
                    String) prefs.get(PREF_MAX_ITEMS_KEY), maxItemsChoices), true);

        ((ChoiceGroup) preferencesForm.get(2)).setSelectedIndex(indexOfChoice((
                    String) prefs.get(PREF_UPDATE_INTERVAL_KEY), updateIntervalChoices), true);

        ((ChoiceGroup) preferencesForm.get(3)).setSelectedIndex(indexOfChoice((
                    String) prefs.get(PREF_ITEM_DEFAULT_KEY), itemDefaultChoices), true);

        display.setCurrent(preferencesForm);
    }

    /**
     * Builds a new form on each call, with a code field of at most 12 characters.
     * checkRegistrationCode reads the field back as item 0.
     */
    public void showRegisterForm(Displayable d)
    {
        registerForm = new Form("Register");
        registerForm.addCommand(submitCodeCommand);
        registerForm.addCommand(cancelCommand);
        
        TextField tf = new TextField("Enter Code", "", 12, TextField.NON_PREDICTIVE);
        tf.setLayout(tf.LAYOUT_EXPAND | tf.LAYOUT_VEXPAND);
        registerForm.append(tf);
        registerForm.setCommandListener(this);
        display.setCurrent(registerForm);
    }


    /**
     * Starts a fetch of the URL typed into the new-feed form. When the copy is unregistered, the
     * URL may first be refused by the feed limit.
     */
    public void addFeed(Form form)
        {
        try
        {
            TextField urlField = (TextField) form.get(0);
            String url = urlField.getString();
            int countFB = 0;

            // Unregistered copies may hold at most four feeds not served by FeedBurner
            if (!registered)
            {
                Enumeration ee = feeds.elements();

                while (ee.hasMoreElements())
                {
                    FeedChannel f = (FeedChannel) ee.nextElement();

                    if (!f.getUrl().toLowerCase().startsWith(
                                "http://feeds.feedburner"))
                    {
                        countFB++;
                    }
                }

                // For example, with four such feeds, a new URL on another host is refused, but a
                // URL starting with the feedburner prefix in any letter case is still accepted.
                if ((countFB >= 4) && !url.toLowerCase().startsWith("http://feeds.feedburner"))
                {
                    Alert a = new Alert("License Required", "This product requires a license to add more than 4 non FeedBurner.com feeds.\nPlease register, it's cheap!", null, null);
                    a.setTimeout(Alert.FOREVER);
                    display.setCurrent(a, feedList);
                    return;
                }
            }

            int maxItems = Integer.parseInt((String) getPrefs().get(PREF_MAX_ITEMS_KEY));

            // The fetch runs on its own thread with a new empty FeedChannel, so addFeed returns
            // before any data arrives.
            FeedRetriever retriever = new FeedRetriever(this, new FeedChannel(),
                    url, maxItems);
            new Thread(retriever).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Alert a = new Alert("Problem Adding Feed", e.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedList);

            return;
        }
        finally
        {
            // Runs on every exit, including the early return after the limit alert.
            System.gc();
        }
    }

    public void openItemLink()
    {
        // The feed comes from the feed list's selection and the item comes from the item list's
        // selection, so both lists must still hold their selections.
        String link = ((FeedChannel) feeds.elementAt(
                    feedList.getSelectedIndex())).getLinkAt(detailsList
                    .getSelectedIndex());

        try
        {
            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be handled. A failed launch throws, and the alert returns to the item
            // list.
            if (!platformRequest(link))
            {
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Alert alert = new Alert("Launch Problem", e.getMessage(), null, null);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, detailsList);
        }
    }

    /**
     * Shows the selected item's description as plain text in descriptionBox, titled with the item
     * title.
     */
    public void showItemDescription()
    {
        String description = ((FeedChannel) feeds.elementAt(
                    feedList.getSelectedIndex())).getDescription(detailsList
                    .getSelectedIndex());

        StringBuffer sb = new StringBuffer("");
        Tokenizer tokenizer = null;

        try
        {
            tokenizer = new Tokenizer(description);

            Node node = null;

            // Keep only the text nodes of the description markup
            while ((node = tokenizer.nextNode()) != null)
            {
                if (node instanceof Text)
                {
                    sb.append(node.toString());
                }
            }
        }
        catch (IOException e)
        {
            sb = new StringBuffer(description);
        }

        descriptionBox.setTitle(getSelectedFeed().getTitleAt(detailsList.getSelectedIndex()));
        // The box refuses a text longer than its maximum size, so a longer description is cut
        if (sb.length() > descriptionBox.getMaxSize()) sb.setLength(descriptionBox.getMaxSize());
        descriptionBox.setString(sb.toString());
        display.setCurrent(descriptionBox);
    }

    public void checkRegistrationCode()
    {
        boolean validCode = false;
        // The typed code is lower-cased, so the checks below ignore letter case.
        String code = ((TextField) registerForm.get(0)).getString().toLowerCase();
        // A code is accepted when it starts with any one of the three listed prefixes or ends with
        // any one of the three listed suffixes.
        if (code.startsWith("ord")) validCode=true;
        if (code.startsWith("ewr")) validCode=true;
        if (code.startsWith("lga")) validCode=true;
        if (code.endsWith("lax")) validCode=true;
        if (code.endsWith("sfo")) validCode=true;
        if (code.endsWith("sea")) validCode=true;

        if (validCode)
        {
            // Set before the store write, so the copy counts as registered for this session even
            // if writing fails.
            registered = true;

            RecordStore registrationRS = null;

            try
            {
                try
                {
                    registrationRS = RecordStore.openRecordStore(REGISTRATION_STORE_NAME,
                            true);
                    // Adds the store name's bytes as a record; loadRegistration compares record 1
                    // against the same bytes.
                    registrationRS.addRecord(REGISTRATION_STORE_NAME.getBytes(), 0,
                        REGISTRATION_STORE_NAME.getBytes().length);
                }
                finally
                {
                    if (registrationRS != null)
                    {
                        registrationRS.closeRecordStore();
                    }

                    // This finally runs before the outer catch. When the write fails, the success
                    // alert is shown first and is then replaced by the problem alert.
                    if (registered)
                    {
                        Alert alert = new Alert("Registration Successful",
                                "You now have unlimited use and upgrades.", null, null);
                        alert.setTimeout(Alert.FOREVER);
                        display.setCurrent(alert, feedList);
                    }
                }
            }
            catch (RecordStoreException e)
            {
                Alert alert = new Alert("Problem Registering",
                        "Please contact customer support.", null, null);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, feedList);
            }
        }
        else
        {
            Alert alert = new Alert("Registration Not Successful",
                    "Please check your code and try again.", null, null);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, feedList);
        }
    }

    /**
     * The alert stays until a command is chosen: Delete leads to deleteSelectedFeed, and Cancel
     * returns to the feed list.
     */
    public void confirmDelete(FeedChannel feed)
    {
        Alert a = new Alert("Confirm", "Are you sure you want to delete " +
                feed.getTitle() + "?", null, null);
        a.setTimeout(Alert.FOREVER);

        a.addCommand(confirmDeleteCommand);
        a.addCommand(cancelCommand);
        a.setCommandListener(this);
        display.setCurrent(a);
    }

    /**
     * Reads the selected index before removing the feed, then selects the row above it. Deleting
     * row 0 passes -1, which means no explicit selection.
     */
    public void deleteSelectedFeed()
        {
        FeedChannel feed = getSelectedFeed();
        int         i = feedList.getSelectedIndex();

        removeFeed(feed);
        refreshFeedList(i - 1);
    }

    public void showEncodingStatus()
    {
        String status = "Encoding: " +
            System.getProperty("microedition.encoding");
        Alert a = new Alert("Status", status, null, null);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a, feedList);
    }

    /**
     * Replaces the current update task. The first run comes after 0 ms when immediateExecution is
     * true, otherwise after one interval. For example, an interval of 15 gives a 900000 ms delay
     * and a 900000 ms period. Must run after startApp has created updateTimer.
     */
    public void scheduleUpdates(boolean immediateExecution)
        {
        int interval = Integer.parseInt((String) getPrefs().get(PREF_UPDATE_INTERVAL_KEY));
        int initialDelay = (immediateExecution ? 0 : interval * 1000 * 60);
        if (updateTask != null) updateTask.cancel();
        updateTask = new FeedUpdateTask(this);
                
        // With interval "0", nothing repeats, and a single run happens only when
        // immediateExecution is true.
        if (interval == 0)
        {
            // "Never" updates only when asked to now (Update All)
            if (immediateExecution) updateTimer.schedule(updateTask, initialDelay);
        }
        else
        {
            updateTimer.schedule(updateTask, initialDelay, interval * 1000 * 60);
        }
    }

    /**
     * Starts a background fetch of the selected feed's own URL, using the current item limit.
     */
    public void updateSelectedFeed()
    {
        try
        {
            FeedChannel feed = getSelectedFeed();

            // A feed with no items has its last-modified value replaced with an empty string
            // before fetching.
            if (feed.getItemCount() == 0) feed.setLastModified("");
				
			int maxItems = Integer.parseInt((String) getPrefs().get(PREF_MAX_ITEMS_KEY));

            FeedRetriever retriever = new FeedRetriever(this, feed, feed.getUrl(),
                    maxItems);
            new Thread(retriever).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Alert a = new Alert("Problem Adding Feed", e.getMessage(), null, null);
            a.setTimeout(Alert.FOREVER);
            display.setCurrent(a, feedList);

            return;
        }
        finally
        {
            System.gc();
        }
    }

    /**
     * Returns the row whose value column equals match, or 0 when match is null or no row matches.
     * For example, "30" in updateIntervalChoices gives 2.
     */
    public int indexOfChoice(String match, String[][] choices)
    {
        if (match == null) return 0;

        int index = 0;

        for (int i = 0; i < choices.length; i++)
        {
            if (match.equals(choices[i][1]))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns the priority-0 Browse command when browsing is the default action, otherwise the
     * priority-1 variant.
     */
    private Command defaultBrowseCommand()
    {
        return ACTION_BROWSE.equals(prefs.get(PREF_ITEM_DEFAULT_KEY)) ? browseItemCommand
                                                                      : browseItemAltCommand;
    }

    /**
     * Returns the priority-0 Preview command when the description is the default action, otherwise
     * the priority-1 variant.
     */
    private Command defaultPreviewCommand()
    {
        return ACTION_DESCRIPTION.equals(prefs.get(PREF_ITEM_DEFAULT_KEY))
               ? previewItemCommand : previewItemAltCommand;
    }

    /**
     * Any item-default value other than ACTION_DESCRIPTION, including a missing one, makes
     * selection browse the item link.
     */
    private Command defaultItemCommand()
    {
        return ACTION_DESCRIPTION.equals(prefs.get(PREF_ITEM_DEFAULT_KEY))
               ? previewItemCommand : browseItemCommand;
    }

    public static Hashtable getPrefs()
    {
        return prefs;
    }

    /**
     * Requires a selected row. With none, the index is -1, and Vector.elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public FeedChannel getSelectedFeed()
    {
        return (FeedChannel) feeds.elementAt(feedList
                .getSelectedIndex());
    }

    /**
     * Acts only on the first call. It reads the saved feeds, then each feed's items, while showing
     * a progress gauge that advances by one per feed.
     */
    private void loadFeeds()
    {
        if (feeds == null)
        {
            Alert alert = null;

            try
            {
                progressGauge = new Gauge("Progress", false, 5, 0);
                progressForm = new Form("Progress");

                progressForm.append(progressGauge);

                feeds = FeedStore.loadFeeds();

                System.out.println("size " + feeds.size());

                // The maximum is set to one more than the feed count once that count is known.
                progressGauge.setMaxValue(feeds.size() + 1);

                display.setCurrent(progressForm);

                progressGauge.setValue(0);
                progressGauge.setLabel("Loading saved feeds...");

                Enumeration ee = feeds.elements();
                int         i = 0;

                while (ee.hasMoreElements())
                {
                    FeedItemStore.loadItems((FeedChannel) ee.nextElement());
                    progressGauge.setValue(++i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // On failure, the vector is made non-null so that list code can still iterate it,
                // possibly empty.
                if (feeds == null) feeds = new Vector();
                alert = new Alert("Problem Loading feeds from database",
                        e.getMessage(), null, null);
                alert.setTimeout(Alert.FOREVER);
            }
            finally
            {
                progressGauge = null;
                progressForm = null;
                // Always leaves the feed list current, so startApp's later check finds a screen
                // already set.
                refreshSelectedFeedList();
            }

            // Shown over the feed list that the refresh has just made current
            if (alert != null) display.setCurrent(alert, feedList);
        }
    }

    /**
     * Acts only while prefs is null. An empty table from the store is taken as the first run and
     * filled with defaults.
     */
    private void loadPrefs()
    {
        if (prefs == null)
        {
            try
            {
                prefs = PrefStore.loadPrefs();

                // First time the MIDlet has been run
                if (prefs.isEmpty())
                {
                    prefs = setDefaultPrefs(prefs);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                Alert alert = new Alert("Problem Loading prefs from database",
                        e.getMessage(), null, null);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
        }
    }

    public void pauseApp()
    {
    }

    /**
     * Converts each ChoiceGroup's selected row back into its stored value, writes all four to
     * prefs, then saves them through PrefStore. A failed save shows an alert, but the new values
     * stay in memory.
     */
    public void savePrefs()
    {
        ChoiceGroup cg = (ChoiceGroup) preferencesForm.get(0);
        int         i = cg.getSelectedIndex();
        String      value = fontSizeChoices[i][1];
        prefs.put(PREF_FONT_SIZE_KEY, value);

        cg = (ChoiceGroup) preferencesForm.get(1);
        i = cg.getSelectedIndex();

        value = maxItemsChoices[i][1];
        prefs.put(PREF_MAX_ITEMS_KEY, value);

        cg = (ChoiceGroup) preferencesForm.get(2);
        i = cg.getSelectedIndex();

        value = updateIntervalChoices[i][1];

        // Captured before the overwrite, so the change check below can compare the old interval
        // with the new one.
        String oldValue = (String) prefs.get(PREF_UPDATE_INTERVAL_KEY);
        prefs.put(PREF_UPDATE_INTERVAL_KEY, value);

        cg = (ChoiceGroup) preferencesForm.get(3);
        i = cg.getSelectedIndex();

        String itemDefault = itemDefaultChoices[i][1];
        prefs.put(PREF_ITEM_DEFAULT_KEY, itemDefault);

        try
        {
            PrefStore.savePrefs(prefs);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();

            Alert alert = new Alert("Problem Saving Preferences", e.getMessage(), null,
                    null);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, feedList);
        }

        // Reschedule background updates only when the interval changed
        if ((value != null) && !value.equals(oldValue))
        {
            scheduleUpdates(false);
        }

        // reset feedlist with new font if needed
        refreshSelectedFeedList();
    }

    /**
     * Creates the ticker on first use and attaches it only to the feed list; later calls just
     * change its text.
     */
    public void setTickerText(String msg)
    {
        if (ticker == null)
        {
            ticker = new Ticker(msg);
            feedList.setTicker(ticker);
        }

        ticker.setString(msg);
    }


    /**
     * Also runs when the MIDlet resumes. loadPrefs and loadFeeds act only while their data is
     * null, the timer is created once, and the task is always replaced.
     */
    public void startApp()
    {
        loadPrefs();
        loadFeeds();

        if (updateTimer == null) updateTimer = new Timer();
		
		if (updateTask != null) updateTask.cancel();
		updateTask = new FeedUpdateTask(this);
                
        try
        {
            int interval = Integer.parseInt((String) getPrefs().get(PREF_UPDATE_INTERVAL_KEY));
            // The first background run comes 5 minutes after start, then every interval minutes;
            // for example, 30 gives a period of 1800000 ms. A non-numeric interval leaves nothing
            // scheduled.
            if (interval > 0) updateTimer.schedule(updateTask, 5 * 1000 * 60, interval * 1000 * 60);
        }
        catch (NumberFormatException nfe)
        {
        }
		
        // Shows the feed list only when no screen is current yet.
        if (display.getCurrent() == null) refreshSelectedFeedList();
    }
	
	/**
	 * Adds a feed to the vector and the record stores, or replaces a feed already present. An
	 * existing feed, found with indexOf, is replaced in place, and its items are stored only when
	 * it changed or has no items. A new feed is appended, stored to get its id, and then its items
	 * are stored. The feed list is not refreshed here.
	 */
	public void saveFeed(FeedChannel feed)
		{
		int i = feeds.indexOf(feed);

		if (i >= 0)
		{
			feeds.setElementAt(feed, i);

			if (feed.isChanged() || (feed.getItemCount() == 0))
			{
				try
				{
					// An empty feed has its last-modified value set to null before its items are
					// stored.
					if (feed.getItemCount() == 0) feed.setLastModified(null);

					FeedItemStore.storeItems(feed);
				}
				catch (Exception e)
				{
					e.printStackTrace();

					Alert alert = new Alert(
						"Problem peristing items in database", e.getMessage(),
						null, null);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
				}
			}
		}
		else
		{
			feeds.addElement(feed);

			try
			{
				feed.setId(FeedStore.storeFeed(feed));
				FeedItemStore.storeItems(feed);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				Alert alert = new Alert("Problem Adding Feed To Database",
						e.getMessage(), null, null);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
			}
		}
	}
  }
