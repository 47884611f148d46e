/*
 * Runs the bingo MIDlet: startApp shows one or two splash canvases while a background thread calls
 * initialize, which loads localized strings, icons and the saved sound setting, then builds the
 * main menu. commandAction routes menu choices to a single-player or multiplayer game on the
 * shared BingoCanvas, the sound toggle, the help and about screens, and the login, room and
 * winners flow. Each network step sets pendingAction and starts a thread on this object, whose run
 * method dispatches to loadRooms, sendLogout or loadWinners, and each of those tries its server
 * request up to three times. The sound choice and the first-run time for the trial are kept in
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Main application class.
*/
public final class Bingo extends MIDlet implements CommandListener, Runnable {
	/**
	 * Shared localized strings, assigned in initialize; every label lookup and every menu-entry
	 * comparison in commandAction goes through it.
	 */
	static LocalizedStrings strings;
	/**
	 * Default server address; setupLoginForms replaces it with the Server-URL application property
	 * when that property is present.
	 */
	static String serverUrl = "http://www.game-server.example/servlet/BingoServlet";
	/**
	 * Interval in milliseconds, replaced in initialize by the Sequence-Interval property when that
	 * parses as an integer.
	 */
	int sequenceInterval = 4000; // 4 sec

	/**
	 * MIDlet-Version property, sent as the first parameter of every server request.
	 */
	String version;
	
	/**
	 * Main menu; the entry order set in initialize matters, because setSoundEnabled rewrites entry
	 * 2 as the sound toggle.
	 */
	private List mainList = new List("", List.IMPLICIT);
	private List roomsList;
	private List roomMenu;
	private BingoCanvas board;
	private Command exitCommand;
	private Command quitCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command okCommand;
	private Command claimBingoCommand;
	/**
	 * Tells the first startApp call apart from a resume after pauseApp.
	 */
	private boolean started = false;
	/**
	 * Screen captured by pauseApp and restored by startApp on resume; when it is null the main
	 * menu is shown instead.
	 */
	private Displayable previousScreen;

	/**
	 * Name sent with server requests; loadRooms may replace it with the name the server returns.
	 */
	String loginName;
	/**
	 * Room joined from the rooms list, with any suffix starting at " (" removed; sendLogout
	 * contacts the server only when this is set.
	 */
	String roomName;

	private ChatController chat;
	/**
	 * Selects the work run performs on its thread: 1 loads rooms after login, 2 sends logout, 3
	 * loads winners. It is written just before the thread starts.
	 */
	private byte pendingAction;

	/**
	 * Set by checkTrialDays when no trial days remain; while set, every selection on the main list
	 * is ignored.
	 */
	private boolean trialExpired = false;

	/** Set once the startup initialization has finished.
	*/
	public boolean ready = false;

	/**
	 * Upper bound on login length, also used as the TextField capacity; setupLoginForms may
	 * replace it from the Login-Name-Max-Size property.
	 */
	static byte loginMaxSize = 12; // max size of the login name
	private Form loginForm;
	private TextField loginField;
	
	/**
	 * The board exists before startApp runs, so the splash and startup code can set its background
	 * tile and sound flag.
	 */
	public Bingo() {
		board = new BingoCanvas(this);
	}

	/**
	 * Runs on the startup thread. Order matters: strings must load before commands and menu labels
	 * are built, and the saved sound setting is read before the sound entry's label is chosen.
	 * ready is set only at the end.
	 */
	private void initialize() {
		version = getAppProperty("MIDlet-Version");
		strings = LocalizedStrings.getBundle("BingoStrings", HttpClient.isSendKey(board)); 

		Image iconImage = null, iconSound = null, iconHelp = null, iconAbout = null;
		// Each icon load swallows failures and leaves that icon null, so the menu entry shows text
		// only.
		try { iconImage = Image.createImage("/icon.png"); } 
		catch (Throwable thw) {}

		try { iconSound = Image.createImage("/icon_sound.png"); } 
		catch (Throwable thw) {}

		try { iconHelp = Image.createImage("/icon_help.png"); } 
		catch (Throwable thw) {}

		try { iconAbout = Image.createImage("/icon_about.png"); } 
		catch (Throwable thw) {}

		// A missing or non-numeric property makes parseInt throw, so the 4000 ms default stays.
		try { sequenceInterval = Integer.parseInt(getAppProperty("Sequence-Interval")); } catch (Exception ex) {}

		quitCommand = new Command(strings.getString("menu.quit"), Command.BACK, 4);
		backCommand = new Command(strings.getString("menu.back"), Command.BACK, 4);
		exitCommand = new Command(strings.getString("menu.exit"), Command.EXIT, 99);
		selectCommand = new Command(strings.getString("menu.select"), Command.SCREEN, 3);
		claimBingoCommand = new Command(strings.getString("menu.claimBingo"), Command.SCREEN, 1);

		{
			// The sound store holds one record, id 1, with a single byte: 1 for on, 0 for off. On
			// first run the board's current flag is saved; later runs read it back.
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("sound", true);
				if (store.getNumRecords() == 0) {
					byte[] data = new byte[1];
					data[0] = board.soundEnabled ? (byte) 1 : 0;
					store.addRecord(data, 0, data.length);
				} else
					board.soundEnabled = store.getRecord(1)[0] == 1;
			} catch (Throwable tre) {}
			try { store.closeRecordStore(); } catch (Throwable tre) {}
		}

		board.setCommandListener(this);
		board.addCommand(quitCommand);
		board.addCommand(claimBingoCommand);

		// main menu commands
		mainList.setTitle(strings.getString("title"));
		mainList.append(strings.getString("mainlist.oneplayer"), iconImage);
		mainList.append(strings.getString("mainlist.multiplayer"), iconImage);
		// Entry index 2; its label names the action the toggle will perform, so when sound is on
		// it shows the turn-off text.
		mainList.append(board.soundEnabled ? strings.getString("menu.soundOff") : strings.getString("menu.soundOn"), iconSound);
		mainList.append(strings.getString("menu.help"), iconHelp);
		mainList.append(strings.getString("menu.about"), iconAbout);
		mainList.setCommandListener(this);
		mainList.addCommand(selectCommand);
		mainList.addCommand(exitCommand);

		ready = true;
	}


	protected void startApp() {
		if (!started) {
			// first launch
			started = true;

			Image splashImage = null;
			Image splashBackground = null;
			Image secondSplash = null;

			// Color displays get the title splash plus a tiled background, which also becomes the
			// board's background tile; monochrome displays get a separate image and no background.
			if (Display.getDisplay(this).isColor()) {
				try { splashImage = Image.createImage("/splash_title.png"); } catch (Exception ex) {}
				try { splashBackground = Image.createImage("/splash_bg.png"); } catch (Throwable thw) {}
				board.backgroundTile = splashBackground;
			} else { // bw only
				try { splashImage = Image.createImage("/splash_bw.png"); } catch (Exception ex) {}
			}

			try { secondSplash = Image.createImage("/splash2.png"); } catch (Exception ex) {}

			// create splash screen
			SplashCanvas canvas = null;

			// Splash colors are hexadecimal property values parsed with radix 16, and built-in
			// defaults are used when a property is absent.
			int bgColor1 = Integer.parseInt(getAppProperty("Splash1-BG-Color") != null ? getAppProperty("Splash1-BG-Color") : "0800f7", 16);
			int bgColor2 = Integer.parseInt(getAppProperty("Splash1-BG-BW") != null ? getAppProperty("Splash1-BG-BW") : "ffffff", 16);
			int bgColor3 = Integer.parseInt(getAppProperty("Splash2-BG") != null ? getAppProperty("Splash2-BG") : "0", 16);

			// Without a second splash image a single canvas is built around mainList; otherwise
			// the first canvas is built around the second, which is built around mainList, so two
			// splashes appear in sequence.
			if (secondSplash == null)
				canvas = new SplashCanvas(mainList, splashBackground, splashImage, 2500, Display.getDisplay(this).isColor() ? bgColor1 : bgColor2, this);
			else { // 2 splash structure
				SplashCanvas canvas2 = new SplashCanvas(mainList, null, secondSplash, 2500, bgColor3, this);
				canvas = new SplashCanvas(canvas2, splashBackground, splashImage, 2500, Display.getDisplay(this).isColor() ? bgColor1 : bgColor2, this);
			}

			Display.getDisplay(this).setCurrent(canvas);

			// load up resources asynchronously
			new Thread() {
				public void run() { 
					initializeAsync(Bingo.this); 
				}
			}.start();

		} else {
			// resume paused game. Setting the screen again while it is shown would hide it on hosts
			// that send hideNotify after showNotify, and stall the balls.
			if (previousScreen != null) {
				if (!previousScreen.isShown())
					Display.getDisplay(this).setCurrent(previousScreen);
			} else
				Display.getDisplay(this).setCurrent(mainList);

			previousScreen = null;
			board.hidden = false;
		}
	}


    /**
     * Marks the board hidden and records the current screen so that startApp can restore it.
     */
    public void pauseApp(){
	    board.hidden = true;
		previousScreen = Display.getDisplay(this).getCurrent();
	}


	/**
	 * Stops the chat controller only if it was ever created, then stops the board.
	 */
	protected void destroyApp(boolean unconditional) {
		if (chat != null)
			chat.stop();

		board.stop();
	}


	/** Command action handler. 
	*/
	public void commandAction(Command c, Displayable d) {
		// Main-list choices are identified by comparing the selected label with localized strings,
		// so each label must differ from the others. While trialExpired is set, selections are
		// ignored here.
		if (d == mainList && (c == List.SELECT_COMMAND || c == selectCommand) && !trialExpired) {
			String entry = mainList.getString(mainList.getSelectedIndex());

			if (entry.equals(strings.getString("mainlist.oneplayer"))) {
				board.startSingleGame();
				Display.getDisplay(this).setCurrent(board);
			} else if (entry.equals(strings.getString("mainlist.multiplayer"))) {
				// The login form, rooms list and room menu are built on first multiplayer use.
				if (loginForm == null)
					setupLoginForms();

				Display.getDisplay(this).setCurrent(loginForm);

			} else if (entry.equals(strings.getString("menu.soundOff")))
				setSoundEnabled(false);
			else if (entry.equals(strings.getString("menu.soundOn")))
				setSoundEnabled(true);
			else if (entry.equals(strings.getString("menu.help")))
				showHelp();
			else if (entry.equals(strings.getString("menu.about")))
				showAbout();
			else if (entry.equals(strings.getString("menu.exit"))) {
				destroyApp(false);
				notifyDestroyed();
			}
		} else if (d == roomsList && (c == List.SELECT_COMMAND || c == selectCommand) && roomsList.getSelectedIndex() > -1) {
			joinRoom(roomsList.getString(roomsList.getSelectedIndex()));

			// Room labels may carry a suffix starting with " ("; the room is joined again using
			// only the part before it, e.g. "Lobby (3)" becomes "Lobby".
			int parIndex = roomName.indexOf(" (");
			if (parIndex > -1)
				joinRoom(roomName.substring(0, parIndex));

			Display.getDisplay(this).setCurrent(roomMenu);
		} else if (d == roomMenu && (c == List.SELECT_COMMAND || c == selectCommand)) {
			String entry = roomMenu.getString(roomMenu.getSelectedIndex());

			if (entry.equals(strings.getString("roomlist.play"))) {
				board.startMultiplayerGame();
				Display.getDisplay(this).setCurrent(board);

			} else if (entry.equals(strings.getString("roomlist.chat"))) {
				getChat().start();
			} else if (entry.equals(strings.getString("roomlist.winners"))) {
				requestWinners();
			}
		} else if (c == quitCommand || c == backCommand)
			goBack(d);
		else if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();

		} else if (d == loginForm && c == okCommand) {
			try {
				// registerLogin runs before validation, so the chat nick is updated even for a
				// name that is then rejected.
				registerLogin(loginField.getString().trim());

				// The trimmed name is accepted only with 2 to loginMaxSize characters; a single
				// character such as "A" shows the validation alert.
				if (loginName.length() > 1 && loginName.length() <= loginMaxSize)
					requestLogin();
				else
					HttpClient.showAlert(strings.getString("error.title"), strings.getString("error.loginValidation"), Display.getDisplay(this));

			} catch (Throwable thw) {
				HttpClient.showAlert(strings.getString("error.title"), strings.getString("error.title") + " " + thw.getMessage(), Display.getDisplay(this));
			}
		} else if (c == claimBingoCommand)
			board.claimBingo();
	}


	/**
	 * Back from the room menu returns to the rooms list, and back from the rooms list logs out,
	 * which ends on the main menu. Leaving the board stops it and returns to the room menu in a
	 * multiplayer game or to the main menu otherwise. Any other screen stops the board and shows
	 * the main menu.
	 */
	protected void goBack(Displayable d) {
		if (d == roomMenu)
			Display.getDisplay(this).setCurrent(roomsList);
		else if (d == roomsList)
			requestLogout();
		else if (d == board) {
			board.stop();

			List prev = mainList;
			if (board.multiplayer)
				prev = roomMenu;

			Display.getDisplay(this).setCurrent(prev);
		} else {
			board.stop();
			Display.getDisplay(this).setCurrent(mainList);
		}
	}

	
	/**
	 * Keeps the chat nick in step with loginName; the chat controller is created on first use.
	 */
	private void registerLogin(String login) {
		loginName = login;
		getChat().setNick(login);
	}


	private void joinRoom(String room) {
		roomName = room;
		getChat().setRoom(room);
	}


	/**
	 * Updates the board flag, the toggle label at entry 2, and record 1 of the sound store, which
	 * initialize created on first run.
	 */
	private void setSoundEnabled(boolean b) {
		board.soundEnabled = b;

		Image iconSound = null;
		try { iconSound = Image.createImage("/icon_sound.png"); } 
		catch (Throwable thw) {}

		mainList.set(2, b ? strings.getString("menu.soundOff") : strings.getString("menu.soundOn"), iconSound);

		// save as record
		{
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("sound", true);
				byte[] data = new byte[1];
				data[0] = b ? (byte) 1 : 0;
				store.setRecord(1, data, 0, data.length);
			} catch (Throwable tre) {}
			try { store.closeRecordStore(); } catch (Throwable tre) {}
		}
	}


	private void showHelp() {
		Alert help = new Alert(strings.getString("help.title"));
		help.setTimeout(Alert.FOREVER);	
		// Fills {0} with the device's name for the fire key, then turns each two-character
		// backslash-n sequence from the resource text into a real line break.
		help.setString(HttpClient.replace(HttpClient.replace(strings.getString("help.text"), "{0}", board.getKeyName(board.getKeyCode(Canvas.FIRE))), "\\n", "\n"));	
		Display.getDisplay(this).setCurrent(help);
	}


	private void showAbout() {
		Alert about = new Alert(strings.getString("about.title"));
		about.setTimeout(Alert.FOREVER);	

		StringBuffer aboutText = new StringBuffer(strings.getString("title"));
		aboutText.append("\nCopyright Example Games, Inc. 2002");
		aboutText.append("\nwww.game-server.example");
		aboutText.append("\ninfo@game-server.example");
		aboutText.append("\nversion ").append(getAppProperty("MIDlet-Version"));
		about.setString(aboutText.toString());

		Display.getDisplay(this).setCurrent(about);	
	}


	/**
	 * Shows a wait form, then loads the rooms on a new thread through run.
	 */
	private void requestLogin() {
		Image iconWait = null;
		try { iconWait = Image.createImage("/icon_wait.png"); } 
		catch (Throwable thw) {}

		HttpClient.showForm(strings.getString("login.title"), strings.getString("login.progress"), iconWait, Display.getDisplay(this));

		this.pendingAction = 1;
		new Thread(this).start();
	}


	/**
	 * Asks the server for the room list with command c=l. Element 0 of the reply is the user name
	 * the server accepted, and the remaining elements are room names, which replace the list
	 * contents. Any failure returns to the main menu with an alert.
	 */
	private void loadRooms() {
		try {
			String userName = null;
			Vector rooms = null;

			// Up to three attempts; only the third failure is rethrown to the outer handler.
			for (int i = 0; i < 3; i++) {
				try {
					rooms = HttpClient.request(serverUrl, "c=l", new String[] {version, loginName});		
					break;
				} catch (Throwable th) {
					if (i == 2)
						throw th;
				}
			}

			userName = rooms.elementAt(0).toString();

			while (roomsList.size() > 0)
				roomsList.delete(0);

			Image iconRoom = null;
			try { iconRoom = Image.createImage("/icon_room.png"); } 
			catch (Throwable thw) {}

			for (int i = 1; i < rooms.size(); i++)
				roomsList.append(rooms.elementAt(i).toString(), iconRoom);

			iconRoom = null;

			Display.getDisplay(this).setCurrent(roomsList);
			
			// When the server returns a different name from the one typed, that name is adopted
			// for later requests and chat, and the user is shown both names.
			if (!loginName.equals(userName)) {
				String errorMsg = HttpClient.replace(HttpClient.replace(strings.getString("error.uniqueName"), "{0}", loginName), "{1}", userName);
				registerLogin(userName);
				HttpClient.showAlert(strings.getString("error.title"), errorMsg, Display.getDisplay(this));
			}
			
		} catch (final Throwable e) {
			e.printStackTrace();
			// go back main menu
			Display.getDisplay(this).setCurrent(mainList);
			HttpClient.showAlert(strings.getString("error.title"), strings.getString("error.unableToConnect") + " " + e.getMessage(), Display.getDisplay(this));
		}
	}


	private void requestLogout() {
		Image iconWait = null;
		try { iconWait = Image.createImage("/icon_wait.png"); } 
		catch (Throwable thw) {}

		HttpClient.showForm(strings.getString("logout.title"), strings.getString("logout.progress"), iconWait, Display.getDisplay(this));

		this.pendingAction = 2;
		new Thread(this).start();
	}


	/**
	 * Sends c=lo only when a room was joined; the main menu is shown whether the request succeeded
	 * or failed.
	 */
	private void sendLogout() {
		try {
			if (roomName != null) {
				for (int i = 0; i < 3; i++) {
					try {
						HttpClient.request(serverUrl, "c=lo", new String[] {version, loginName, roomName});		
						break;
					} catch (Throwable th) {
						if (i == 2)
							throw th;
					}
				}
			}

			Display.getDisplay(this).setCurrent(mainList);
		} catch (Throwable th) {
			// it's ok. for now.
			th.printStackTrace();
			Display.getDisplay(this).setCurrent(mainList);
		}
	}


	private void requestWinners() {
		Image iconWait = null;
		try { iconWait = Image.createImage("/icon_wait.png"); } 
		catch (Throwable thw) {}

		HttpClient.showForm(strings.getString("wait.title"), strings.getString("wait.message"), iconWait, Display.getDisplay(this));

		this.pendingAction = 3;
		new Thread(this).start();
	}


	/**
	 * Requests c=w for the current room and lists the names numbered from 1, one "1) name" per
	 * line, on a MessageScreen that returns to the room menu and reuses the board's background
	 * tile and back buffer. A null or empty reply shows the empty-list message.
	 */
	private void loadWinners() {
		try {
			Vector winners = null;
			StringBuffer winnerList = new StringBuffer();

			for (int i = 0; i < 3; i++) {
				try {
					winners = HttpClient.request(serverUrl, "c=w", new String[] {version, loginName, roomName});
					break;
				} catch (Throwable th) {
					if (i == 2)
						throw th;
				}
			}

			if (winners == null || winners.size() == 0)
				winnerList.append(strings.getString("winnerslist.empty"));
			else
				for (int i = 0; i < winners.size(); i++)
					winnerList.append(i + 1).append(") ").append(winners.elementAt(i)).append("\n");

			MessageScreen winnersScreen = new MessageScreen(Display.getDisplay(this), roomMenu, strings.getString("roomlist.winners"), winnerList.toString(), 
				null, 0xfef2af, 0x40, this.board.backgroundTile, this.board.backBuffer);
			Display.getDisplay(this).setCurrent(winnersScreen);
			winnerList = null;

		} catch (final Throwable e) {
			// go back room menu
			Display.getDisplay(this).setCurrent(roomMenu);
			HttpClient.showAlert(strings.getString("error.title"), strings.getString("error.unableToConnect") + " " + e.getMessage(), Display.getDisplay(this));
		}
	}


	/**
	 * Runs on the threads started by requestLogin, requestLogout and requestWinners, each of which
	 * sets pendingAction first; any other value does nothing.
	 */
	public void run() {
		if (pendingAction == 1)
			loadRooms();
		else if (pendingAction == 2)
			sendLogout();
		else if (pendingAction == 3)
			loadWinners();
	}

	
	/**
	 * Reads the server and login-size properties before the login field is created, because the
	 * field's capacity is loginMaxSize.
	 */
	private void setupLoginForms() {
		if (getAppProperty("Server-URL") != null)
			serverUrl = getAppProperty("Server-URL");

		try { loginMaxSize = (byte) Integer.parseInt(getAppProperty("Login-Name-Max-Size")); } catch (Exception ex) {}

		Image iconImage = null, iconChat = null, iconWinners = null;
		try { iconImage = Image.createImage("/icon.png"); } 
		catch (Throwable thw) {}

		try { iconChat = Image.createImage("/icon_chat.png"); } 
		catch (Throwable thw) {}

		try { iconWinners = Image.createImage("/icon_scores.png"); } 
		catch (Throwable thw) {}

		okCommand = new Command(strings.getString("menu.ok"), Command.SCREEN, 1);

		loginForm = new Form(strings.getString("login.title"));
		loginField = new TextField(strings.getString("login.label"), null, loginMaxSize, TextField.ANY);
		loginForm.append(loginField);
		loginForm.setCommandListener(this);	
		loginForm.addCommand(okCommand);
		loginForm.addCommand(backCommand);

		roomsList = new List(strings.getString("roomslist.title"), List.IMPLICIT);
		roomsList.setCommandListener(this);		
		roomsList.addCommand(selectCommand);
		roomsList.addCommand(backCommand);

		// room menu
		roomMenu = new List(strings.getString("title"), List.IMPLICIT);
		roomMenu.append(strings.getString("roomlist.play"), iconImage);
		roomMenu.append(strings.getString("roomlist.chat"), iconChat);
		roomMenu.append(strings.getString("roomlist.winners"), iconWinners);
		roomMenu.setCommandListener(this);		
		roomMenu.addCommand(selectCommand);
		roomMenu.addCommand(backCommand);
	}


	/**
	 * Lazily creates the chat controller with message and buffer limits taken from properties,
	 * defaulting to 55 and 10, and with the serverUrl current at that moment.
	 */
	private ChatController getChat() {
		if (this.chat == null) {
			int chatMaxSize = 55;
			try { chatMaxSize = Integer.parseInt(getAppProperty("Chat-Message-Max-Size")); } catch (Exception ex) {}
			int maxBufferSize = 10;
			try { maxBufferSize = Integer.parseInt(getAppProperty("Chat-Buffer-Max-Size")); } catch (Exception ex) {}
			this.chat = new ChatController(Display.getDisplay(this), strings, serverUrl, chatMaxSize, maxBufferSize, version);
		}

		return this.chat;
	}


	// shows the remaining trial days, if a Trial-Expiration-Days property is set
	public void checkTrial() {
		// A missing or non-numeric property makes parseInt throw, so no trial check or alert takes
		// place.
		try { checkTrialDays(Integer.parseInt(getAppProperty("Trial-Expiration-Days"))); } catch (Throwable thw) {}
	}


	/**
	 * The trial store keeps the first run time as one long in record 1, written on the first call;
	 * later calls read it back. An info alert then shows the remaining days for 4.5 seconds.
	 */
	private void checkTrialDays(int expirationDays) {
		RecordStore store = null;
		try {
			long now = System.currentTimeMillis();
			long firstRun = now;

			store = RecordStore.openRecordStore("trial", true);
			if (store.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				firstRun = dis.readLong();
				dis.close();
			} else { // add record
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeLong(firstRun);
				dos.close();
				byte[] data = bos.toByteArray();
				store.addRecord(data, 0, data.length);
			}

			// Elapsed time is truncated to whole days, so 2.5 days counts as 2. With 30 allowed
			// days and 31 elapsed the result is -1, clamped to 0, and any value below 1 sets
			// trialExpired.
			long days = expirationDays - ((now - firstRun) / 1000 / 60 / 60 / 24);
			if (days < 0)
				days = 0;

			if (days < 1)
				trialExpired = true;

			Alert trialAlert = new Alert(strings.getString("trial.title"), HttpClient.replace(strings.getString("trial.text"), "{0}", Long.toString(days)), null, AlertType.INFO);
			trialAlert.setTimeout(4500);
			Display.getDisplay(this).setCurrent(trialAlert);

		} catch (Throwable thw) { thw.printStackTrace(); } // ok
		finally { try { store.closeRecordStore(); } catch (final Throwable thw) {} }            
	}


	/** Startup initialization, called from the thread started in startApp().
	*/
	static void initializeAsync(final Bingo midlet) {
		// application system start-up initialization
		midlet.initialize();
	}

}
