/*
 * Runs a Swing desktop window that connects to a BCG sensor module over TCP or a serial port,
 * charts its samples and can save them to rotating text files. main sets the look and feel, parses
 * the test arguments and hands construction to GuiLauncher on the event thread. The constructor
 * loads the log, properties, language bundle and menus, then either runs a scripted HTTP API check
 * and exits or queues InitTask. DataListener callbacks count samples, update the charts and append
 * lines through writeOutput. The static bcgMode and dataPending flags and the static accessors
 * share this window's state with the listener and task classes.
 */
package fi.quarotra.ds.demos;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.SplashScreen;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import unnamed.GuiLauncher;
import unnamed.WindowShowTask;
import unnamed.ShowBcgModeTask;
import unnamed.ShowRawModeTask;
import unnamed.StartMeasurementListener;
import unnamed.EnableListener;
import unnamed.BcgStartStopListener;
import unnamed.VitalsPanel;
import unnamed.SensorDataCollector;
import unnamed.ConnectionDialog;
import unnamed.SsdpDiscoveryThread;
import unnamed.ParametersDialog;
import unnamed.RawModeListener;
import unnamed.ChartWindow;
import unnamed.DisplayWindow;
import unnamed.RawDataChart;
import unnamed.DemoUtils;
import unnamed.BcgDevice;
import unnamed.ModuleInfo;
import unnamed.DataFrame;
import unnamed.DataListener;
import unnamed.InfoEvent;
import unnamed.HttpApiClient;
import unnamed.TwoChannelModeListener;
import unnamed.TrayNotifier;
import unnamed.QueryVersionListener;
import unnamed.ResetTimestampListener;
import unnamed.CalibrationPhase1Listener;
import unnamed.CalibrationPhase2Listener;
import unnamed.ResetListener;
import unnamed.ParametersListener;
import unnamed.NormalDirectionListener;
import unnamed.InvertedDirectionListener;
import unnamed.RefreshTimerListener;
import unnamed.StoreDataListener;
import unnamed.LoggerChannelTask;
import unnamed.TwoChannelTask;
import unnamed.EventTask;
import unnamed.InfoTask;
import unnamed.ErrorTask;
import unnamed.ModeResetTask;
import unnamed.StartTask;
import unnamed.RangeTask;
import unnamed.ErrorDialogTask;
import unnamed.InitTask;
import unnamed.MessageTask;

/**
 * Main class and GUI window for the application.
 */
public class BCGDemoGUI extends JFrame implements DataListener, ComponentListener, WindowListener {   
    
    // Directories
    private static final String imageDir = "etc" + File.separator + "images" + File.separator;        // NOI18N
    /**
     * Holds this same window. The constructor assigns it first, so the error dialogs shown while
     * loading properties already have a parent. getFrame hands it to other classes.
     */
    private JFrame frame;
    // Image icon for the window and tray notifier
    private static Image appIcon;
    // Application name
    private String appName;    
    // Application version
    private String appVersion;       
    // Application build date
    private String buildDate;
    // The default locale
    private static Locale locale;
    // Resource bundle
    private ResourceBundle bundle;  
    // Logger
    private static final Logger logger = Logger.getLogger(BCGDemoGUI.class.getName());
    // Log file handler
    private static FileHandler logFileHandler; 
    // Log file formatter 
    private static SimpleFormatter logFormatter; 
    // Frame version
    private static int frameVersion; 
    // GUI background color
    private final Color backgroundColor = Color.WHITE;  
    // The tray notifier
    private TrayNotifier trayNotifier;    
    // Received sample amount
    private volatile int receivedCount;        
    // One second refresh timer
    private Timer refreshTimer;      
    // Properties
    private Properties properties;    
    // State label
    private JLabel statusLabel;
    // Status flag for progress bar
    private boolean progressShown;
    // Command retry amount for demo board
    private int retryCount;
    // Wait counter for demo board
    private int waitCounter;       
    // Panel for data cards
    private VitalsPanel chartPanel;    
    // Data buffer for writing raw data into file
    private StringBuilder outputBuffer;
    // BCG connection object
    private BcgDevice bcgConnection;
    // Thread for reading and parsing incoming data
    private SensorDataCollector readerThread;    
    // Demo board uses TCP/IP communication
    private boolean tcpMode;
    // Disable all ports detection and use a pre defined IP address for connection
    private boolean staticTcpAddress;
    // Output data file writer
    private java.io.BufferedWriter outputWriter = null;    
    // Main container
    private JPanel cardPanel;
    // Raw charts panel    
    private RawDataChart rawChart;
    // Application debug mode switch
    private boolean debugMessages = true;
    // Switches between BCG and raw chart
    private static volatile boolean bcgMode = true;
    // Data pending flag
    private static volatile boolean dataPending = false;   
    // Progress monitor
    private ProgressMonitor progressMonitor;  
    // Current command for serial or tcp connection
    private int commandState;     
    // State of the serial calibration texts
    private int calibrationState;
    // Written samples for log file
    private long writtenLines;  
    // Mode is transferring
    private boolean modeChanging;  
    // Reconnect is required
    private boolean reconnectPending;
    // Switch mode item for BCG behavior
    private JRadioButtonMenuItem bcgModeItem;
    // Switch mode item for raw sensor data
    private JRadioButtonMenuItem rawModeItem;
    // Switch mode item for dual channel data
    private JRadioButtonMenuItem twoChModeItem;
    // Normal direction checkbox
    private JRadioButtonMenuItem normalDirItem;    
    // Sensor direction
    private boolean normalDirection = true;
    // Inverted direction checkbox
    private JRadioButtonMenuItem invertedDirItem;
    // Store data checkbox
    private JCheckBoxMenuItem storeDataItem;  
    // Parameters dialog
    private ParametersDialog parametersDialog;
    // Flag for version command
    private boolean fwQueried;
    // Flag for BCG module FW version command
    private boolean fwVersionQueried;
    // Flag for serial number command
    private boolean serialQueried;
    // Use binary protocol for serial communication
    private boolean binaryProtocol;
    // Parameters requested flag
    public boolean parametersRequested;
    // Serial port
    private String serialPort = "";
    // Reset timestamp menu item
    private JMenuItem resetTimestampItem;  
    // Reset menu item
    private JMenuItem resetItem;
    // Charts window
    private ChartWindow chartWindow;
    // Connection dialog
    private ConnectionDialog connectionDialog;
    // Device discovery thread
    private SsdpDiscoveryThread discoveryThread;
    // fileBase Output file base name
    private String fileBase;
    // fileExtensionion Output file extension
    private String fileExtension;
    // File index
    private int fileIndex;
    
  
    /**
     * Main application begin
     */
    public static void main(String[] args) {   
        
        // Prints the running Java version to the console before any GUI work, so a failed start
        // still leaves it in the output.
        System.out.println("Java version: " + System.getProperty("java.version"));

        // Set the user specified look and feel
        try {
            // Asks Swing for the platform's native look-and-feel class name and installs it below.
            String lookAndFeel = UIManager.getSystemLookAndFeelClassName();

            if (lookAndFeel.equals("CDE/Motif")) {
                System.err.println(
                        "Look and feel: Install GTK+ 2.2 or later to improve visual appearance!");
            }

            UIManager.setLookAndFeel(lookAndFeel);
         
        } catch (UnsupportedLookAndFeelException error) {
            // Each of the four look-and-feel failures only prints a stack trace. Startup then goes
            // on with the look and feel Swing already has, so a missing theme never stops the
            // application.
            error.printStackTrace();
        } catch (ClassNotFoundException error) {
            error.printStackTrace();
        } catch (InstantiationException error) {
            error.printStackTrace();
        } catch (IllegalAccessException error) {
            error.printStackTrace();
        }
        
        // Command line parameters
        boolean testHttpApi = false; 
        // Default pause and request timeout in milliseconds for the HTTP API test. Only
        // runHttpApiTest reads it, and it runs only when a test argument is given.
        int testTime = 5000;
        String defValues = "";
        // Each argument is checked in order, so a later "-HTTP_API_TEST=" overrides an earlier
        // one. For example "-HTTP_API_TEST=8000" enables the test with testTime 8000. Unknown
        // arguments are ignored. A non-numeric value after "=" makes parseInt throw, which ends
        // main before any window is created.
        if (args.length > 0) {
            for (String param : args) {
                if (param.startsWith("-HTTP_API_TEST=")) {
                    testHttpApi = true; 
                    testTime = Integer.parseInt(param.substring(param.indexOf("=") + 1));
                } else if (param.startsWith("-defs=")) {
                    testHttpApi = true;
                    defValues = param.substring(param.indexOf("=") + 1);
                }
            }
        }
       
       // Construction is queued on the Swing event thread with the parsed values. No window is
       // built inside main itself.
       SwingUtilities.invokeLater(new GuiLauncher(testHttpApi, testTime, defValues));
    }
              

    /**
     * Creates a new demo application
     *
     * @param testHttpApi Test the HTTP API
     * @param testTime    Inter operation time for testing
     * @param defValues   Expected default calibration parameters for testing
     */
    public BCGDemoGUI(boolean testHttpApi, int testTime, String defValues) {
        
        // Must come first: the property-loading catch blocks below pass frame as the dialog
        // parent.
        frame = this;

        // Splash screen
        Graphics2D g2 = null;
        // getSplashScreen is null when the launch configured no splash image. g2 stays null in
        // that case, and a null g2 later tells the constructor not to close a splash.
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash != null) {
            g2 = splash.createGraphics();
        }
              
        // Create logger
        try {
            // Date format
            String dateAndTime =
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                   DateFormat.MEDIUM,
                                                   new Locale("FI")).format(new Date());

            // Replace dots and colons
            String logFileBaseName = dateAndTime.replace(".", "_"); // NOI18N
            // The medium date-time text, formatted for the Finnish locale, becomes the log file
            // name. Dots, colons and spaces are turned into underscores so the name holds only
            // file-name characters.
            logFileBaseName = logFileBaseName.replace(":", "_");     // NOI18N
            logFileBaseName = logFileBaseName.replace(" ", "_");    // NOI18N

            //Log name
            String logFile = "logs" + File.separator +
                             logFileBaseName;                       // NOI18N

            //Logger file handler
            logFileHandler = new FileHandler(logFile + ".log", false);
            // The handler writes into a "logs" folder under the working directory with append
            // false, so an existing file of the same name is overwritten. If the folder is
            // missing, the IOException is only printed and logging goes to the default handlers
            // only.
            logger.addHandler(logFileHandler);
            // Level.ALL lets every record, down to FINEST, reach the file handler.
            logger.setLevel(Level.ALL);
            //Formatter
            logFormatter = new SimpleFormatter();
            logFileHandler.setFormatter(logFormatter);
        } catch (SecurityException error) {
            error.printStackTrace();              
        } catch (IOException error) {
            error.printStackTrace();              
        }

        // Read configuration properties
        try {
            properties = new Properties();
            // The properties file is resolved against the current working directory, so the
            // application must be started from the folder that holds "etc".
            FileInputStream input = new FileInputStream("etc" + File.separator + "demo.properties");
            properties.load(input);
            input.close();
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not read the properties files!");
            error.printStackTrace();
            JOptionPane.showMessageDialog(frame, "Could not read the properties files!", "Error",
                                          JOptionPane.ERROR_MESSAGE);
            // An unreadable or missing properties file is fatal: the user sees an error dialog and
            // the JVM exits with status -1 before anything else is set up.
            System.exit(-1);
        } catch (NullPointerException error) {
            logger.log(Level.SEVERE, "Could not read the properties files!");
            error.printStackTrace();
            JOptionPane.showMessageDialog(frame, "Could not find the properties files!", "Error",
                                          JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        
        // Init
        commandState = 0;
        modeChanging = false;
        reconnectPending = false;
        parametersRequested = false;
        fwQueried = false;
        // Protocol version
        frameVersion = Integer.parseInt(properties.getProperty("demo.data.frame.version"));
        // Binary protocol
        binaryProtocol = Boolean.valueOf(properties.getProperty("demo.use.binary.protocol"));
        // TCP mode
        tcpMode = Boolean.valueOf(properties.getProperty("demo.use.tcp"));
        // Static TCP address
        staticTcpAddress = Boolean.valueOf(properties.getProperty("demo.use.static.tcp.address"));
        // Set locale
        String language = properties.getProperty("demo.language");
        // "demo.language" must have at least three comma-separated parts. Part 1 is the language
        // and part 2 the country, and part 0 is not read here. For example "x,fi,FI" gives
        // Locale("fi","FI"). With fewer than three parts, an ArrayIndexOutOfBoundsException
        // escapes the constructor.
        String[] countryLang = language.split(",");
        locale = new Locale(countryLang[1], countryLang[2]);
               

        // Read language properties
        try {
            String packageName = this.getClass().getName();

            // Only the simple class name after the last dot is kept. It becomes the bundle base
            // name, so files such as BCGDemoGUI_fi_FI.properties are searched for.
            String className = packageName.substring(packageName.lastIndexOf(".") + 1); // NOI18N
            String resourceDir = "etc" + File.separator + "language" +
                                 File.separator; // NOI18N

            if (resourceDir.endsWith(File.separator)) {
                resourceDir = resourceDir + File.separator;
            }

            // The bundle is loaded through a class loader rooted at etc/language, not from the
            // class path. Any failure, including a missing file, logs the error and exits with
            // status -2.
            this.bundle =
                    ResourceBundle.getBundle(className, locale,
                                             new URLClassLoader(new URL[] { new File(resourceDir).toURI().toURL() }));
            
        } catch (Exception error) {
            error.printStackTrace();
            logger.severe(error.getLocalizedMessage());
            System.exit(-2);
        }

        // Get application icon
        try {
            // A missing icon is only logged. appIcon then stays null and is passed on as-is to
            // setIconImage and to the tray icon below.
            appIcon = DemoUtils.loadImage(imageDir + "QuarotraIcon.png"); 
        } catch (java.io.IOException error) {
            logger.severe(error.getLocalizedMessage());
        }

        // Window icon
        this.setIconImage(appIcon);

        // Get application name and version from the manifest information
        Package pack = this.getClass().getPackage();
        // Both values come from the JAR manifest's implementation attributes. They are null when
        // the code runs from plain class folders or the manifest lacks them, which the fallbacks
        // below cover.
        appVersion = pack.getImplementationVersion();
        appName = pack.getImplementationTitle();

        logger.log(Level.INFO, getTitleText());

        // The build date is the modification time of the application archive
        try {
            // The build date is taken as the last-modified time of the JAR or class folder the
            // class was loaded from. A location that cannot become a URI falls back to a localized
            // error text.
            File file =
                new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            Date date = new Date(file.lastModified());
            buildDate = date.toString();

            logger.log(Level.INFO, bundle.getString("Application_build_date_text") + buildDate);
            
        } catch (URISyntaxException error) {
            error.printStackTrace();
            logger.severe(error.getLocalizedMessage());
            buildDate = bundle.getString("Error_build_date_read");
        }

        // The fallbacks run after the build-date block but before setTitle, so the window title
        // and getTitleText never see a null name or version.
        if (appName == null) {
            appName = bundle.getString("Application_title_text");
        }

        if (appVersion == null) {
            appVersion = "1.23-b456";
        }

        // Set window title
        this.setTitle(getTitleText());
        
        // Tray notifier
        trayNotifier = new TrayNotifier();
        
        try {
            // The tray icon is created and registered only where the platform supports a system
            // tray. An AWTException from add is logged, and start-up continues without a tray
            // icon.
            if (trayNotifier.traySupported) {
                trayNotifier.trayIcon = new TrayIcon(appIcon);
                trayNotifier.trayIcon.setImageAutoSize(true);
                trayNotifier.trayIcon.setToolTip(appName);
                SystemTray.getSystemTray().add(trayNotifier.trayIcon);
            }
        } catch (AWTException error) {
            logger.log(Level.WARNING, error.getLocalizedMessage());
            error.printStackTrace();            
        }
       
        // This runs even when the tray is unsupported, so TrayNotifier.displayMessage must cope
        // with having no tray icon.
        trayNotifier.displayMessage(appName, bundle.getString("Application_loading_text"), TrayIcon.MessageType.INFO);
        
        // Close operation controlled by window listener
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);  
        
        // Add window and component listener
        this.addWindowListener(this);  
        // The window is its own window and component listener. The component callbacks are empty,
        // and only windowClosing, windowActivated and windowDeactivated do work.
        this.addComponentListener(this);
        
        // No resizing
        setResizable(false);
         
        // Console banner with the application name and the current date and time in the JVM's
        // default locale, written in FULL style.
        System.out.println("*************************************************************");
        System.out.println("Example Corp");
        System.out.println(appName);

        java.util.Date today = new java.util.Date();

        DateFormat format =
            DateFormat.getDateTimeInstance(DateFormat.FULL,
                                           DateFormat.FULL,
                                           java.util.Locale.getDefault());

        System.out.println(format.format(today));
        System.out.println("*************************************************************");      


        // Debug
        debugMessages = Boolean.valueOf(properties.getProperty("demo.show.debug.messages"));
        
        // Frame version is logged once at start-up. getFrameVersion returns the same static value
        // to other classes.
        logger.log(Level.INFO, "Using frame version: " + frameVersion);
        
        setBackground(backgroundColor);

        // The card layout holds two views under the names "BCG" and "RAW". restartConnection and
        // the mode tasks switch between them by those names.
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setBackground(backgroundColor);

        // buildMainPanel also installs the menu bar and creates chartPanel, so it must run before
        // anything uses those fields.
        cardPanel.add(buildMainPanel(), "BCG");

        // Raw chart
        int maxSamples = Integer.parseInt(properties.getProperty("demo.raw.data.chart.points", "3000"));

        // Limit amount of samples
        if (maxSamples > 3000) {
            maxSamples = 3000;
        }
        
        // parseBoolean returns false for a missing key, so anti-aliasing is off unless it is set.
        // The latency and font-size keys have no default, and parseInt throws when they are
        // missing.
        boolean antiAlias = Boolean.parseBoolean(properties.getProperty("demo.chart.use.aa"));
        int paintLatency = Integer.parseInt(properties.getProperty("demo.chart.paint.latency"));
        int chartFontSize = Integer.parseInt(properties.getProperty("demo.chart.font.size"));
        Font chartFont = new Font("SansSerif", Font.PLAIN, chartFontSize);  
        
        // Ranges
        String[] ranges = { "Automatic", properties.getProperty("demo.raw.data.chart.range") };
        int rangeIndex = 0;
        String chartTitle = "Raw data";             
        if (!Boolean.valueOf(properties.getProperty("demo.raw.data.chart.auto"))) {
            rangeIndex = 1;                
        }  

        // The raw chart has a fixed 650 by 300 size and gets the chart settings read above. It is
        // made active at once, even though the BCG card is shown first.
        rawChart = new RawDataChart(new Dimension(650, 300), chartFont, backgroundColor, ranges,
                rangeIndex, chartTitle, antiAlias, maxSamples, paintLatency);

        rawChart.setChartActive(true);

        cardPanel.add(rawChart, "RAW");

        // The card panel replaces the frame's whole content pane. The menu bar set in
        // buildMainPanel sits outside it.
        setContentPane(cardPanel);
        
        // Init
        this.receivedCount = 0;
        // Both counters start at zero. The refresh timer listener, the mode tasks and changeMode
        // read and reset them later.
        this.waitCounter = 0;      
        
        // The timer fires RefreshTimerListener once per second but is not started here. It is
        // started elsewhere, and restartConnection and changeMode stop it, so it must exist before
        // either runs.
        refreshTimer = new Timer(1000,
                                 new RefreshTimerListener(this, this));

        // Delayed startup
        DemoUtils.sleep(500);
        
        // The splash is closed after the fixed 500 ms pause, so it stays visible until the main
        // window is fully built.
        if (g2 != null) {
            splash.close();
        }
        
         // Run test only
        if (testHttpApi) {            
            // Test mode runs the HTTP API sequence on the constructing thread and then ends the
            // JVM with status 0. The normal GUI start through InitTask never happens in this mode.
            runHttpApiTest(testTime, defValues);
            System.exit(0);
            return;
        } 

        // Run GUI by creating instance of InitTask 
        SwingUtilities.invokeLater(new InitTask(this));

    }
   
    /**
     * Connects the device
     *
     * This method starts the demo for serial or tcp mode.
     */
    private boolean connectDevice() {
         // Close old streams
        bcgConnection.getTransport().disconnect();
        
         // TCP branch. "demo.tcp.connection.params" must be "host:port". The whole string goes to
         // connect, but only the host part is used to ask for the firmware version. Before this,
         // the old transport is disconnected, so bcgConnection must already be set through
         // setBcgConnection.
         if (tcpMode) {            
            String ipAddr = properties.getProperty("demo.tcp.connection.params");
            
            logger.log(Level.INFO, "Connecting to TCP: " + ipAddr);
                                   
             // Connect TCP 
            if (bcgConnection.connect(ipAddr, this.debugMessages)) {
                // Get version
                String[] ip = ipAddr.split(":");               
                String ver = bcgConnection.getVersion(ip[0]);
                
                logger.log(Level.INFO, "BCG module FW version: " + ver);

                return true;
            }  
            
            logger.log(Level.SEVERE, "Failed to connect to the " + ipAddr);
            
            // A failed TCP connection returns false after logging. Callers such as changeMode
            // count it as one failed retry.
            return false;
        }
                
        // Baud rate
        int rate = 230400;  
        String baudRate = properties.getProperty("demo.serial.port.baud.rate");
        try {
            rate = Integer.parseInt(baudRate);
        } catch (Exception error) {}
        
        // Connect serial port
        if (bcgConnection.connect(serialPort, rate, this.debugMessages)) {
            
             // Query FW version
            if (binaryProtocol) {
                // Both flags are raised before the request, so the replies with codes 513 and 520
                // are only logged or consumed in onCommandResult and do not pop up a dialog. Each
                // flag is cleared by its reply.
                fwVersionQueried = true;
                serialQueried = true;
                
                bcgConnection.requestVersion(); 
                
                if (bcgConnection.binaryMode) {
                    // Sends code 521 only when the connection reports binaryMode. The reply with
                    // that same code makes onCommandResult select the matching direction menu
                    // item.
                    bcgConnection.sendFrame(1, 521);
                }    
            }
            
            // A serial connection counts as successful as soon as connect succeeds. The version
            // and direction replies come back later through onCommandResult.
            return true;
        } 

        return false;
    }
    
    /**
     * Builds the main view
     *
     * @return Main view container
     */
    private JPanel buildMainPanel() {
        
        // Installing the menu bar is a side effect of building the main panel. It happens before
        // any menu item uses the bundle texts.
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        // File menu
        JMenu fileMenu = new JMenu(bundle.getString("File_menu_text"));
        fileMenu.setMnemonic(KeyEvent.VK_F);

        // File, Connection
        JMenuItem connectionItem = new JMenuItem(bundle.getString("Connection_menu_item_text"));
        connectionItem.setToolTipText(bundle.getString("Connection_menu_item_tip_text"));
        connectionItem.setMnemonic(KeyEvent.VK_C);
        // Connection item starts a measurement through StartMeasurementListener, which gets this
        // window.
        connectionItem.addActionListener(new StartMeasurementListener(this));
        fileMenu.add(connectionItem);

        
        // File, Quit
        JMenuItem quitItem = new JMenuItem(bundle.getString("Quit_menu_item_text"));
        quitItem.setToolTipText(bundle.getString("Quit_menu_item_tip_text"));
        quitItem.setMnemonic(KeyEvent.VK_E);        
      
        try {
            // The quit icon is scaled to 16 by 16 pixels. If the image cannot be read, the item
            // simply has no icon and the error is logged.
            Image image = DemoUtils.loadImage(imageDir + "Shutdown_button.png");
            image = DemoUtils.scaleImage(image,
                                         16,
                                         16);
            quitItem.setIcon(new ImageIcon(image));
            
        } catch (IOException error) {
            logger.severe(error.getLocalizedMessage());
        }

        // Quit is wired to EnableListener, which gets this window.
        quitItem.addActionListener(new EnableListener(this));
        fileMenu.add(quitItem);

        // Mode menu
        JMenu modeMenu = new JMenu(bundle.getString("Mode_menu_text"));
        modeMenu.setMnemonic(KeyEvent.VK_M);

        // Mode radio button group
        ButtonGroup modeGroup = new ButtonGroup();

        // Mode item, BCG
        bcgModeItem = new JRadioButtonMenuItem(bundle.getString("Bcg_mode_menu_text"));
        bcgModeItem.setToolTipText(bundle.getString("Bcg_mode_menu_text_tip_text"));
        // BCG is preselected to match the static bcgMode, which also starts as true.
        bcgModeItem.setSelected(true);
        bcgModeItem.setMnemonic(KeyEvent.VK_B);
        bcgModeItem.addActionListener(new BcgStartStopListener(this));
        modeGroup.add(bcgModeItem);
        modeMenu.add(bcgModeItem);

        // Mode item, raw data
        rawModeItem = new JRadioButtonMenuItem(bundle.getString("Raw_mode_menu_text"));
        rawModeItem.setMnemonic(KeyEvent.VK_D);
        rawModeItem.setToolTipText(bundle.getString("Raw_mode_menu_text_tip_text"));
        rawModeItem.addActionListener(new RawModeListener(this));
        modeGroup.add(rawModeItem);
        modeMenu.add(rawModeItem);
        
        // Mode item, dual channel
        twoChModeItem = new JRadioButtonMenuItem(bundle.getString("Two_ch_mode_menu_text"));
        twoChModeItem.setMnemonic(KeyEvent.VK_2);
        twoChModeItem.setToolTipText(bundle.getString("Two_ch_mode_menu_text_tip_text"));
        twoChModeItem.addActionListener(new TwoChannelModeListener(this)); 
        // The dual-channel item always joins the radio group and stays reachable through
        // getTwoChModeItem. It only appears in the menu with the binary protocol.
        modeGroup.add(twoChModeItem);   
        
        // Dual channel mode supported only with binary protocol
        if (binaryProtocol) {
          modeMenu.add(twoChModeItem); 
        }
                   
        // Tools menu
        JMenu toolsMenu = new JMenu(bundle.getString("Tools_menu_text"));
        // The Tools menu groups the device commands. Each item hands this window to its listener,
        // which reaches state through the static accessors.
        toolsMenu.setMnemonic(KeyEvent.VK_T);
        
        // Tools, query version
        JMenuItem queryVersionItem = new JMenuItem(bundle.getString("Query_version_menu_item_text"));
        queryVersionItem.setMnemonic(KeyEvent.VK_V);
        queryVersionItem.setToolTipText(bundle.getString("Query_menu_text_tip_text"));
        queryVersionItem.addActionListener(new QueryVersionListener(this));
        toolsMenu.add(queryVersionItem);
        
        // Tools, Reset, Timestamp
        resetTimestampItem = new JMenuItem(bundle.getString("Reset_timestamp_menu_item_text"));
        resetTimestampItem.setMnemonic(KeyEvent.VK_T);
        resetTimestampItem.setToolTipText(bundle.getString("Reset_timestamp_menu_text_tip_text"));
        resetTimestampItem.addActionListener(new ResetTimestampListener(this));
        toolsMenu.add(resetTimestampItem);
        
       // Tools, Calibrate
        JMenu calibrationMenu = new JMenu(bundle.getString("Calibration_menu_text"));
        calibrationMenu.setMnemonic(KeyEvent.VK_C);
        // Calibration, Phase 1
        JMenuItem phase1Item = new JMenuItem(bundle.getString("Calibration_phase_1_menu_text"));
        phase1Item.setToolTipText(bundle.getString("Calibration_phase_1_menu_text_tip_text"));
        phase1Item.setMnemonic(KeyEvent.VK_1);
        // Calibration is split into two phase items, each with its own listener, under one
        // submenu.
        phase1Item.addActionListener(new CalibrationPhase1Listener(this));
        calibrationMenu.add(phase1Item);
        // Calibration, Phase 2
        JMenuItem phase2Item = new JMenuItem(bundle.getString("Calibration_phase_2_menu_text"));
        phase2Item.setMnemonic(KeyEvent.VK_2);
        phase2Item.setToolTipText(bundle.getString("Calibration_phase_2_menu_text_tip_text"));
        phase2Item.addActionListener(new CalibrationPhase2Listener(this));
        calibrationMenu.add(phase2Item);
         // Tools, calibration
        toolsMenu.add(calibrationMenu);
        
        // Tools, Reset
        resetItem = new JMenuItem(bundle.getString("Reset_menu_item_text"));
        resetItem.setMnemonic(KeyEvent.VK_R);
        resetItem.setToolTipText(bundle.getString("Reset_menu_text_tip_text"));
        // resetItem is kept in a field, like resetTimestampItem, so other classes can fetch it
        // through getResetItem.
        resetItem.addActionListener(new ResetListener(this));
        toolsMenu.add(resetItem);
        
         // Tools, Parameters
        JMenuItem parametersItem = new JMenuItem(bundle.getString("Parameters_menu_text"));
        parametersItem.setMnemonic(KeyEvent.VK_P);
        parametersItem.setToolTipText(bundle.getString("Parameters_set_menu_item_tooltip_text"));
        parametersItem.addActionListener(new ParametersListener(this));
        toolsMenu.add(parametersItem);
        
        // Tools, Direction
        if (binaryProtocol || tcpMode) {
            JMenu directionMenu = new JMenu(bundle.getString("Measurement_dir_menu_text"));                
            directionMenu.setToolTipText(bundle.getString("Measurement_dir_menu_item_tooltip_text"));
            directionMenu.setMnemonic(KeyEvent.VK_M);
            // Mode radio button group
            ButtonGroup directionGroup = new ButtonGroup();
            // Normal direction
            normalDirItem = new JRadioButtonMenuItem(bundle.getString("Measurement_dir_normal_menu_item_text"));
            normalDirItem.setMnemonic(KeyEvent.VK_N);
            normalDirItem.setToolTipText(bundle.getString("Measurement_dir_menu_item_tooltip_text"));
            normalDirItem.addActionListener(new NormalDirectionListener(this));
            directionGroup.add(normalDirItem);
            directionMenu.add(normalDirItem);
            // Inverted direction
            invertedDirItem = new JRadioButtonMenuItem(bundle.getString("Measurement_dir_inverted_menu_item_text"));                
            invertedDirItem.setMnemonic(KeyEvent.VK_I);
            invertedDirItem.setToolTipText(bundle.getString("Measurement_dir_menu_item_tooltip_text"));
            invertedDirItem.addActionListener(new InvertedDirectionListener(this));
            directionGroup.add(invertedDirItem);
            directionMenu.add(invertedDirItem);    
              
            toolsMenu.add(directionMenu);

            // Synchronize checkboxes
            normalDirItem.setSelected(true);
            normalDirection = true;
        }
       
        // Tools, Store data
        storeDataItem = new JCheckBoxMenuItem(bundle.getString("Tools_store_data"));
        storeDataItem.setToolTipText(bundle.getString("Tools_store_data_tool_tip"));
        // An ItemListener also fires when setSelected changes the state from code. The uncheck in
        // restartConnection therefore reaches StoreDataListener just like a user click.
        storeDataItem.addItemListener(new StoreDataListener(this));
        toolsMenu.add(storeDataItem);
        
        // Add menus
        menuBar.add(fileMenu);         
        menuBar.add(modeMenu);
        menuBar.add(toolsMenu);        
       
        // Main card top panel
        JPanel cardTopPanel = new JPanel();
        cardTopPanel.setBackground(backgroundColor);

        // Title label
        int valueFontSize = Integer.parseInt(properties.getProperty("demo.title.value.font.size"));
        JLabel titleLabel = new JLabel(appName);
        Font valueFont = new Font("SansSerif", Font.BOLD, valueFontSize);
        titleLabel.setFont(valueFont);
        
        // Logo
        JLabel imageLabel = null;
        Image logoImage = null;
        try {
            // Create logo image
            logoImage =  DemoUtils.loadImage(imageDir + "Quarotra.jpg"); 
            // The logo is shrunk to one fifth in each dimension. A 1000 by 400 image becomes 200
            // by 80.
            int imageWidth = logoImage.getWidth(this) / 5;
            int imageHeight = logoImage.getHeight(this) / 5;
            logoImage = DemoUtils.scaleImage(logoImage, imageWidth, imageHeight);
            imageLabel = new JLabel(new ImageIcon(logoImage), SwingConstants.CENTER);
            
        } catch (IOException error) {
            logger.severe(error.getLocalizedMessage());
            // If the logo cannot be read, a plain text label takes its place so the layout below
            // still has a component.
            imageLabel = new JLabel("image", SwingConstants.CENTER);
        }        
        
        
        // Main panel
        chartPanel = new VitalsPanel(this, new Dimension(500, 300));
        
        // Layouts
        GroupLayout topLayout = new GroupLayout(cardTopPanel);        
        // GroupLayout puts the title and logo in one row with a fixed 350-pixel gap, and the chart
        // panel below them. Container gaps add padding around the edges.
        cardTopPanel.setLayout(topLayout);
        // Add gaps
        topLayout.setAutoCreateGaps(true);
        // Add padding
        topLayout.setAutoCreateContainerGaps(true);
        // Links horizontal grouping
        topLayout.setHorizontalGroup(topLayout.createSequentialGroup()
                .addGroup(topLayout.createParallelGroup(GroupLayout.Alignment.LEADING)                                      
                        .addGroup(topLayout.createSequentialGroup()                            
                                .addGroup(topLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                      GroupLayout.PREFERRED_SIZE))                                    
                                .addGap(350)                              
                                .addGroup(topLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(imageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                      GroupLayout.PREFERRED_SIZE)))
                        .addComponent(chartPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                      GroupLayout.PREFERRED_SIZE)));
        // Links vertical grouping
        topLayout.setVerticalGroup(topLayout.createSequentialGroup()
                .addGroup(topLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)            
                        .addComponent(titleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                      GroupLayout.PREFERRED_SIZE)                      
                        .addComponent(imageLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                      GroupLayout.PREFERRED_SIZE)                   
                        )                    
                .addGroup(topLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(chartPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                      GroupLayout.PREFERRED_SIZE)));
           
        // The panel returned here becomes the "BCG" card in the constructor.
        return cardTopPanel;
    }
    
     /**
     * Gets a formatted title text
     *
     * @return Title
     */
    private String getTitleText() {
        // Title is the name and version joined by one space. The constructor has already replaced
        // a null name or version.
        return this.appName + " " + this.appVersion;
    }
    
    /**
     * Exits the application
     * @param showQuery Ask for confirmation first
     */
    public final void exit(boolean showQuery) {
        // Exit proceeds unless the user declines the confirmation.
        boolean exit = true;

        // Get confirmation
        if (showQuery) {
            // Any answer but OK, including closing the dialog, keeps the application running. A
            // HeadlessException only prints a message and leaves exit true, so the shutdown goes
            // ahead.
            try {
                String qmsg = bundle.getString("Exit_app_query_msg_text");
                String qtitle = bundle.getString("Exit_app_query_title_text");
                int option =
                    JOptionPane.showConfirmDialog(this.getContentPane(), qmsg, qtitle,
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.WARNING_MESSAGE);

                if (option != JOptionPane.OK_OPTION) {
                    exit = false;
                }
            } catch (HeadlessException error) {
                System.err.println(bundle.getString("HeadlessException_text"));
            }
        }

        // Teardown order: tray message, reader thread (text protocol only), output file, timer,
        // tray icon, window dispose, then System.exit(0).
        if (exit) {
            // Show notification in tray
            trayNotifier.displayMessage(appName, bundle.getString("App_closing_text"), TrayIcon.MessageType.INFO);
            
            // Close connection            
            if (!binaryProtocol) {                
                // Close the reader thread
                if (readerThread != null) {
                    // requestStop is followed by interrupt so the thread also wakes if it is
                    // blocked. The 10 ms sleep gives it a moment to end before the file is closed.
                    logger.log(Level.INFO, "Ending output data reader..");
                    readerThread.requestStop();
                    readerThread.interrupt();
                }

                DemoUtils.sleep(10);
            } 
            
            // Close the storage file
            if (outputWriter != null) {
                // Flushing first writes buffered sample lines before close. The field is nulled so
                // any later writeOutput call becomes a no-op.
                try {
                    outputWriter.flush();
                    outputWriter.close();
                } catch (IOException error) {
                    error.printStackTrace();
                    logger.severe(error.getLocalizedMessage());
                }

                outputWriter = null;
            }
           
            // Stop and free the timer           
            logger.log(Level.INFO, bundle.getString("App_exit_timers_text"));
            if (refreshTimer != null) {
                // All listeners are removed before the timer is stopped, so no refresh event can
                // run on a half-torn-down window.
                ActionListener[] listeners = refreshTimer.getActionListeners();
                for (ActionListener listener : listeners) {
                    refreshTimer.removeActionListener(listener);
                }
                refreshTimer.stop();
                refreshTimer = null;                
            }          
            
            // Release the SystemTray icon
            logger.log(Level.INFO, bundle.getString("App_exit_tray_text"));
            // The tray icon is removed only if it was added, and the notifier is dropped
            // afterwards.
            if (trayNotifier.traySupported) {
                SystemTray.getSystemTray().remove(trayNotifier.trayIcon);
            }
            trayNotifier = null;

            // Exit
            this.dispose();

            logger.log(Level.INFO, bundle.getString("App_exit_jvm_text"));

            System.exit(0);
        } else {
            // When the user cancels, the window is made visible again, since the close request may
            // have hidden it.
            this.setVisible(true);
        }
    }

    /**
     * Writes a received text line to the data collector
     *
     * @param textLine Data frame
     */
    @Override
    public final void writeLine(String textLine) {    
        // Static bcgMode picks the parser. Raw mode feeds the line as hex data and BCG mode as
        // text, each into the current readerThread.
        if (!bcgMode) {
            SensorDataCollector.feedHexLine(readerThread, textLine);
        } else {
            SensorDataCollector.feedTextLine(readerThread, textLine);
        }
    }

    /**
     * Processes a data frame
     *
     * @param frame Data frame
     */
    @Override
    public final void onDataFrame(DataFrame frame) {
        // Each callback counts one sample. changeMode polls this counter to decide that data has
        // resumed after a mode switch.
        ++receivedCount;

        // The ten frame fields are turned into text for VitalsPanel.updateValues in field order.
        String[] frameValues = new String[10];
        frameValues[0] = String.valueOf(frame.first);
        frameValues[1] = String.valueOf(frame.second);
        frameValues[2] = String.valueOf(frame.third);
        frameValues[3] = String.valueOf(frame.fourth);
        frameValues[4] = String.valueOf(frame.fifth);
        frameValues[5] = String.valueOf(frame.sixth);
        frameValues[6] = String.valueOf(frame.seventh);
        frameValues[7] = String.valueOf(frame.eighth);
        frameValues[8] = String.valueOf(frame.ninth);
        frameValues[9] = String.valueOf(frame.tenth);

        // A BCG frame in raw mode is only logged as a warning, and only while commandState is 0.
        // The frame is still charted and saved.
        if (!bcgMode && commandState == 0) {
            logger.warning("BCG data received in data logger mode.");
        }

        try {
            // The panel is updated directly on the calling thread, and any exception is logged.
            // The line below is still written, so a display failure never loses stored data.
            chartPanel.updateValues(frameValues);            
        } catch (Exception error) {
            error.printStackTrace();
            logger.severe(error.getLocalizedMessage());
        } 

        // Comma separated line
        String text = frame.first + "," + frame.second + "," + frame.third + "," + frame.fourth + "," + frame.fifth +
                      "," + frame.sixth + "," + frame.seventh + "," + frame.eighth + "," + frame.ninth + "," +
                      frame.tenth + "\r\n";

        // The stored line is the ten fields comma-separated with a CRLF ending, e.g.
        // "1,2,3,4,5,6,7,8,9,10\r\n". Nothing is stored unless an output writer is open.
        writeOutput(text);
      
        if (debugMessages) {
            // With debug messages on, each frame line is echoed to the console as well.
            System.out.print(text);
        }
    }
    
    /**
     * Processes a received logger data record
     *
     * @param data Received data record
     */
    @Override
    public final void onLoggerData(int data) {
        // Logger samples count toward receivedCount just like BCG frames.
        ++receivedCount;

        if (bcgMode) {
            logger.warning("Data logger data received in BCG mode.");
        }

        // Save received data
        String hex = Integer.toHexString(data);
        // The hex text is zero-padded to at least four digits: 26 becomes "1a" and then "001a".
        // Values above 0xFFFF keep all their digits, and a negative int gives eight digits such as
        // "ffffffff".
        while (hex.length() < 4) {
            hex = "0" + hex;
        }

        // Append data
        writeOutput(hex + "\n");

        // Update UI
        SwingUtilities.invokeLater(new LoggerChannelTask(this, data));
    }

     /**
     * Processes received dual channel data
     *
     * @param ch1 Data channel 1
     * @param ch2 Data channel 2
     */
    @Override
    public final void onTwoChannelData(int ch1, int ch2) {
        // Two-channel samples also count toward receivedCount, once per call.
        ++receivedCount;

        if (bcgMode) {
            logger.warning("2 channel data logger data received in BCG mode.");
        }

        // Save received data
        String hexCh1 = Integer.toHexString(ch1);
        // Each channel is padded on its own, so ch1 = 255 and ch2 = 4096 are written as
        // "00ff,1000" followed by LF, not CRLF.
        while (hexCh1.length() < 4) {
            hexCh1 = "0" + hexCh1;
        }

          // Save received data
        String hexCh2 = Integer.toHexString(ch2);
        while (hexCh2.length() < 4) {
            hexCh2 = "0" + hexCh2;
        }

        // Append data
        writeOutput(hexCh1 + "," + hexCh2 + "\n");

        // Update UI
        SwingUtilities.invokeLater(new TwoChannelTask(this, ch1, ch2));
    }

        
    /**
     * Processes a status update event
     *
     * @param event Module information
     */
    @Override
    public final void onStatusEvent(final ModuleInfo event) {
        // Status events are passed to EventTask on the event thread, since this callback may come
        // from the reader thread.
        SwingUtilities.invokeLater(new EventTask(this, event));
    }
   
    /**
     * Handles a status error
     *
     * @param details Error details
     */
    @Override
    public final void onStatusError(String details) {
        String errorMsg = "Status error: " + details;
        // Status errors become a message dialog with the window title. showMessage queues it on
        // the event thread.
        showMessage(this.getTitleText(), errorMsg);
    }
    
    /**
     * Processes an application information event
     *
     * @param event Application information event
     */
    @Override
    public final void onInfoEvent(final InfoEvent event) {
        SwingUtilities.invokeLater(new InfoTask(this, event));
    }

    /**
     * Handles a mode reset
     *
     * @param details Reset details
     */
    @Override
    public final void onModeReset(String details) {
        // A mode reset report is only logged, never shown to the user.
        String errorMsg = "Reset to mode " + details;
        logger.info(errorMsg);
    }
   
    /**
     * Processes a result of a demo board command
     *
     * @param code      Command code
     * @param text      Result message
     * @param errorCode Error code
     */
    @Override
    public final void onCommandResult(int code, String text, Integer errorCode) {
        // Dispatches device command replies by code. Codes not listed fall through to default and
        // are ignored.
        switch (code) {
            case 512:                            
                // Code 512 shows its text only when fwQueried is false. When the flag is set, the
                // reply is consumed silently and the flag cleared, so one raised flag hides
                // exactly one reply.
                if (!fwQueried) {                
                     showMessage(this.getTitleText(), text);
                    return;
                }                
                fwQueried = false;
                break;
            // Code 513 is always logged as the module firmware version. The dialog is skipped only
            // for the reply requested by connectDevice, and the flag is cleared either way.
            case 513:                    
                String errorMsg = "BCG module FW version: " + text;
                logger.log(Level.INFO, errorMsg);
                
                if (!fwVersionQueried) {   
                     showMessage(this.getTitleText(), text);                                   
                } 
                
                fwVersionQueried = false;                    
                
                break;
            // Code 514 always shows its text as a dialog, with no flag to hide it.
            case 514:
                 showMessage(this.getTitleText(), text);
                 
                break;
            // Code 515 with errorCode 0 queues ModeResetTask. A null errorCode shows the text
            // instead, and any other errorCode does nothing.
            case 515:
                if (errorCode != null) {
                    if (errorCode == 0) {
                        SwingUtilities.invokeLater(new ModeResetTask(this));
                    } 
                } else {
                    showMessage(this.getTitleText(), text);
                }                
                break;
            // Code 516 hands the text to ErrorTask on the event thread, with no dialog from this
            // method.
            case 516:
                SwingUtilities.invokeLater(new ErrorTask(this, text));
                break;
            case 517:
                showMessage(this.getTitleText(), text);
                break;
            // Code 519 shows its text and then queues StartTask. The message is queued before the
            // task, so the dialog comes first in the event queue.
            case 519:
                showMessage(this.getTitleText(), text);
                
                SwingUtilities.invokeLater(new StartTask(this));
               
                break;
            case 520:
                // Code 520 behaves like 513 with serialQueried: silent when connectDevice asked
                // for it, a dialog otherwise, and the flag cleared afterwards.
                if (!serialQueried) {   
                     showMessage(this.getTitleText(), text);                                   
                } 
                
                serialQueried = false;                    
                
                break;
            case 521:
                // For code 521, errorCode carries the direction. 0 selects the normal item, and
                // any other value selects the inverted one, which the button group then deselects.
                if (errorCode == 0) {
                  // 0 = normal, 1 = inverted
                  normalDirItem.setSelected(true);
                } else {
                  invertedDirItem.setSelected(true);
                }
                
                break;
            // Code 524 is logged as the module serial number and also shown as a dialog.
            case 524:                    
                errorMsg = "BCG module serial number: " + text;
                logger.log(Level.INFO, errorMsg);
                
                showMessage(this.getTitleText(), text);
                
                break;
            default:
                break;
        }
    }
       
    /**
     * Asynchronously notifies a range change from the reader thread
     */
    public final void notifyRangeChange(int newRange) {
        // Range changes from the reader thread are passed to RangeTask on the event thread.
        SwingUtilities.invokeLater(new RangeTask(this, newRange));
    }
    
    /**
     * Asynchronously shows an error message dialog from the reader thread
     *
     * @param title Dialog title
     * @param text  Dialog text
     */
    @Override
    public final void showErrorDialog(String title, String text) {
        // Error dialogs are queued on the event thread through ErrorDialogTask, so callers on any
        // thread, including writeOutput, can use it.
        SwingUtilities.invokeLater(new ErrorDialogTask(this, text, title));
    }
    
    /**
     * Asynchronously shows a message dialog from the device
     *
     * @param title Dialog title
     * @param text  Dialog text
     */
    public final void showMessage(String title, String text) {
        // Message dialogs are queued through MessageTask, never shown directly. Several messages
        // in a row appear in call order.
        SwingUtilities.invokeLater(new MessageTask(this, text, title));
    }

    /**
     * Writes an output data line or frame
     *
     * @param text Text to write
     */
    private void writeOutput(String text) {
        // Saving is off while outputWriter is null, and the line is dropped without error.
        if (outputWriter == null) {
            return;
        }
        
        // Write a file, start a new one every 36000000 lines
        try {
            // writtenLines counts every line this window has written, across all files. Rotation
            // happens at each multiple of 36,000,000 of that total.
            outputWriter.write(text);
            ++writtenLines;
                
            if ((writtenLines % 36000000L) == 0) {
                try {
                    outputWriter.flush();
                    outputWriter.close();
                } catch (java.io.IOException error) {
                    String msg = "Writing output data to file failed: " + error.getLocalizedMessage();
                    logger.severe(msg);
                    showErrorDialog("Error", msg);
                } finally {
                    // The finally block closes the writer again and nulls it. If the next open
                    // fails, outputWriter stays null and later lines are dropped until a new
                    // writer is set.
                    if (outputWriter != null) {
                        try {
                            outputWriter.close();
                        } catch (java.io.IOException error) {
                            String msg = "Writing output data to file failed: " + error.getLocalizedMessage();
                            logger.severe(msg);
                            showErrorDialog("Error", msg);
                        }

                        outputWriter = null;
                    }
                }
                
                try {   
                    fileIndex++;
                    outputWriter = new BufferedWriter(
                                    new FileWriter(fileBase + "_" + fileIndex + fileExtension));
                } catch (java.io.IOException error) {
                    String msg = "Writing output data to file failed: " + error.getLocalizedMessage();
                    logger.severe(msg);
                    showErrorDialog("Error", msg);
                }
                
            }
        } catch (java.io.IOException error) {
            // A write failure is logged and shown as an error dialog, but the writer stays open
            // and the next line tries again.
            String msg = "Writing output data to file failed: " + error.getLocalizedMessage();
            logger.severe(msg);
            showErrorDialog("Error", msg);
        }
    }

     /**
     * Prints result of an API test
     * 
     * @param result    API result 
     */
    private static void printApiResult(JsonObject result) {
        // Prints "OK" when errno is 0, "failed, errno = n" for other values, and "failed" when the
        // key is absent. A null result throws, and the caller's catch reports "Test failed".
        if (result.containsKey("errno")) { 
            // NOI18N
            int errorCode = result.getJsonNumber("errno").intValue(); 
            // NOI18N
            if (errorCode != 0) { 
                System.out.println("failed, errno = " + errorCode);
            } else {
                System.out.println("OK");
            }
        } else {
            System.out.println("failed");
        }
    }
       
    /**
     * Runs HTTP API test
     * 
     * @param testTime  Request timeout and wait time in milliseconds
     * @param defValues Expected default calibration parameters
     */
    private void runHttpApiTest(int testTime, String defValues) {
         // Notification        
        trayNotifier.displayMessage(appName, "Testing HTTP API...", TrayIcon.MessageType.INFO);
        
        // Credentials and the "host:port" setting come from the properties. Only the host part is
        // used, and every request goes to port 80.
        String login = properties.getProperty("demo.tcp.connection.user");        
        String pass = properties.getProperty("demo.tcp.connection.password"); 
        String ipAddr = properties.getProperty("demo.tcp.connection.params");   
        String[] ip = ipAddr.split(":");
        
        try {    
            // - - - - App info - - - -           
            System.out.println("Basic system information:");
            // Each GET uses testTime as its timeout. toString keeps the JSON quotes around string
            // values, which replaceAll then removes before printing.
            JsonObject info = HttpApiClient.getJson("http://" + ip[0] + ":80/sys", login, 
                    pass, testTime);
            // NOI18N 
            System.out.println("UUID:             " + info.get("uuid").toString().replaceAll("\"", "")); 
            // NOI18N 
            System.out.println("Name:             " + info.get("name").toString().replaceAll("\"", ""));
            // The alias read here is printed and later posted back as the value to restore. An
            // empty alias is replaced by "Empty" before either use.
            String defaultAlias = info.get("alias").toString().replaceAll("\"", "");
            if (defaultAlias.equals("")) {
                defaultAlias = "Empty";
            }
            // NOI18N 
            System.out.println("Alias:            " + defaultAlias);
            // NOI18N 
            System.out.println("Firmware:         " + info.get("fw_ver").toString().replaceAll("\"", ""));
            // NOI18N 
            System.out.println("WLAN:             " + info.get("wlan_ver").toString().replaceAll("\"", ""));
            // NOI18N 
            System.out.println("Filesystem:       " + info.get("fs_ver").toString().replaceAll("\"", ""));
                      
            // - - - - Device MAC address - - - - 
            System.out.println("Device MAC address: "); // NOI18N 
            // The MAC address is read from its own endpoint and printed without quotes.
            JsonObject mac = HttpApiClient.getJson("http://" + ip[0] + ":80/sys/mac", login, 
                    pass, testTime);
            // NOI18N 
            System.out.println("MAC:              " + mac.get("mac").toString().replaceAll("\"", ""));
            
            // - - - - BCG info - - - -
            System.out.println("Basic BCG info:");
            // The summary endpoint reports version, mode, parameters and direction in one object.
            // Each field is printed with quotes removed.
            JsonObject bcgInfo = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg", login, 
                    pass, testTime);
            // NOI18N 
            System.out.println("Version:          " + bcgInfo.get("version").toString().replaceAll("\"", ""));
            // NOI18N 
            System.out.println("Mode:             " + bcgInfo.get("mode").toString().replaceAll("\"", ""));
            // NOI18N 
            System.out.println("Parameters:       " + bcgInfo.get("pars").toString().replaceAll("\"", ""));
            // NOI18N 
            System.out.println("Direction:        " + bcgInfo.get("dir").toString().replaceAll("\"", ""));
            
            // - - - - BCG firmware version - - - -
            System.out.println("BCG firmware version:");
            // The module firmware version is read again from its own endpoint.
            JsonObject bcgVersion = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/version", 
                    login, pass, testTime);
            // NOI18N 
            System.out.println("Version:          " + bcgVersion.get("version").toString().replaceAll("\"", ""));
            
             // - - - - BCG serial number - - - -
            System.out.println("BCG serial number:");
            // The current serial number is kept so the serial write test below can pick a
            // different value.
            JsonObject bcgSn = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/sn", login, 
                    pass, testTime);
            // NOI18N 
            String currentSn = bcgSn.get("sn").toString().replaceAll("\"", "");
            
            // NOI18N 
            System.out.println("Serial number:    " + currentSn);
            
            // - - - - BCG running mode - - - -
            System.out.print("BCG running mode: ");  
            // This local JsonObject named bcgMode hides the static boolean of the same name for
            // the rest of this method.
            JsonObject bcgMode = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/mode", login, 
                    pass, testTime);
            // NOI18N 
            System.out.println(bcgMode.getJsonNumber("mode").intValue()); 
            
             // - - - - BCG parameters - - - -
            System.out.print("BCG calibration parameters: ");
            // Parameters, direction and calibration status are read before anything is changed, so
            // the printout records the starting state.
            JsonObject bcgPars = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/pars", 
                    login, pass, testTime);
            // NOI18N 
            System.out.println(bcgPars.get("pars").toString().replaceAll("\"", ""));                      
            
             // - - - - BCG direction - - - -
            System.out.print("BCG measurement direction: ");  
            JsonObject bcgDir = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/dir", login, 
                    pass, testTime);
            // NOI18N 
            System.out.println(bcgDir.getJsonNumber("dir").intValue());                     
            
             // - - - - BCG calibration - - - -
            System.out.println("BCG calibration status: ");
            JsonObject cali = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/cali", login, 
                    pass, testTime);
            // NOI18N 
            System.out.println("status: " + cali.getJsonNumber("status").intValue());
             // NOI18N 
            System.out.println("phase:  " + cali.getJsonNumber("phase").intValue());
             // NOI18N 
            System.out.println("step:   " + cali.getJsonNumber("step").intValue());
            
            // Restore factory settings
             // NOI18N 
            System.out.print("Restore BCG factory settings...: ");
            // A "restore" command is sent before any write tests, so the checks start from the
            // module's restored settings.
            JsonObject currentResult = 
                    HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/cmd", 
                    login, pass, Json.createObjectBuilder().add("cmd", "restore").build(), testTime);
            printApiResult(currentResult);  
            
            System.out.println(""); 
            
            // - - - - BSN name - - - -
            String alias = "This will be the name of the nod"; 
            // NOI18N 
            System.out.print("Setting BSN name to " + alias + ": ");
            // Each set test posts one field, prints the API result and then reads the value back.
            // The read-back is compared with what was sent.
            JsonObjectBuilder builder = Json.createObjectBuilder();
            // NOI18N 
            builder.add("alias", alias); 
            
            JsonObject result = 
                    HttpApiClient.postJson("http://" + ip[0] + ":80/sys", login, pass, 
                        builder.build(), testTime);
            printApiResult(result); 
            
            // NOI18N 
            System.out.print("BSN name: ");
            // The alias is read back from /sys. A mismatch prints the value the module actually
            // holds.
            JsonObject currentAlias = HttpApiClient.getJson("http://" + ip[0] + ":80/sys", 
                    login, pass, testTime); 
            // NOI18N 
            String currentAliasStr = currentAlias.get("alias").toString().replaceAll("\"", "");
                        
            if (!currentAliasStr.equals(alias)) {
                // NOI18N 
                System.out.println("failed, name was " + currentAliasStr);
            } else {
                // NOI18N 
                System.out.println(currentAliasStr);
            }
            
            // NOI18N 
            System.out.print("Restore default BSN name: ");
            // The saved defaultAlias is posted back and checked by reading /sys again.
            builder = Json.createObjectBuilder();
            // NOI18N 
            builder.add("alias", defaultAlias);
            
           result = HttpApiClient.postJson("http://" + ip[0] + ":80/sys", login, pass, 
                        builder.build(), testTime);
            printApiResult(result); 
            
             // NOI18N 
            System.out.print("BSN name: ");
            currentAlias = HttpApiClient.getJson("http://" + ip[0] + ":80/sys", login, 
                    pass, testTime); 
            // NOI18N 
            currentAliasStr = currentAlias.get("alias").toString().replaceAll("\"", "");
                        
            if (!currentAliasStr.equals(defaultAlias)) {
                // NOI18N 
                System.out.println("failed, name was " + currentAliasStr);
            } else {
                // NOI18N 
                System.out.println(currentAliasStr);
            }
            
            
            
            // - - - - BCG serial number - - - -
            String newSn;
            
            // The new serial is always one of two fixed values and never equal to the current one.
            // If the current value is the first literal, the second is used, and any other current
            // value gets the first.
            if (currentSn.equals("1234567890-22")) {
                newSn = "1234567890-21";
            } else {
                 newSn = "1234567890-22";
            }
            
            // NOI18N 
            System.out.print("Setting BCG serial number to " + newSn + ": ");
            builder = Json.createObjectBuilder();
            // NOI18N 
            builder.add("sn", newSn); 
            
            JsonObject snSetResult = 
                    HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/sn", login, pass, 
                        builder.build(), testTime);
            printApiResult(snSetResult); 
            
             // NOI18N 
            System.out.print("BCG serial number: ");
            JsonObject sn = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/sn", 
                    login, pass, testTime); 
            // NOI18N 
            String snStr = sn.get("sn").toString().replaceAll("\"", "");
                        
            // The serial read back must match newSn exactly, or the actual value is printed as a
            // failure.
            if (!snStr.equals(newSn)) {
                // NOI18N 
                System.out.println("failed, serial number was " + snStr);
            } else {
                // NOI18N 
                System.out.println(snStr);
            } 
            
            // Set running mode 1
             // NOI18N 
            System.out.print("Setting BCG module running mode to 1: ");
            // Mode is set to 1 and then to 0, each verified by a read-back, so the module ends the
            // test in mode 0.
            builder = Json.createObjectBuilder();
            // NOI18N 
            builder.add("mode", 1);
            
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/mode", login, pass, 
                        builder.build(), testTime);
            printApiResult(result); 
            
             // NOI18N 
           System.out.print("BCG running mode: ");
            bcgMode = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/mode", login, pass, testTime);
             // NOI18N 
           if (bcgMode.getJsonNumber("mode").intValue() != 1) {
                // NOI18N 
                System.out.println("failed, mode was " + bcgMode.getJsonNumber("mode").intValue());
           } else {
                System.out.println(bcgMode.getJsonNumber("mode").intValue()); 
           }
             
            // Set running mode 0
             // NOI18N 
            System.out.print("Setting BCG module running mode to 0: ");
            builder = Json.createObjectBuilder();
             // NOI18N 
            builder.add("mode", 0);
            
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/mode", login, pass, 
                        builder.build(), testTime);
            printApiResult(result); 
            
             // NOI18N 
           System.out.print("BCG running mode: ");
            bcgMode = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/mode", login, 
                    pass, testTime);
             // NOI18N 
            if (bcgMode.getJsonNumber("mode").intValue() != 0) {
                // NOI18N 
                System.out.println("failed, mode was " + bcgMode.getJsonNumber("mode").intValue());
            } else {
                System.out.println(bcgMode.getJsonNumber("mode").intValue()); 
            }
            
            // Set inverted measurement direction
             // NOI18N 
            System.out.print("Setting BCG module measurement direction to inverted: ");
            // Direction is set to 1 (inverted) and then to 0 (normal), each checked, so the module
            // ends in normal direction.
            builder = Json.createObjectBuilder();
             // NOI18N 
            builder.add("dir", 1);
            
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/dir", login, pass, 
                        builder.build(), testTime);
            printApiResult(result); 
            
             // NOI18N 
           System.out.print("BCG module measurement direction: ");
           bcgDir = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/dir", login, pass, testTime);
             // NOI18N 
           if (bcgDir.getJsonNumber("dir").intValue() != 1) {
                // NOI18N 
                System.out.println("failed, direction was " + bcgDir.getJsonNumber("dir").intValue());
           } else {
                System.out.println(bcgDir.getJsonNumber("dir").intValue()); 
           }
             
            // Set normal measurement direction
             // NOI18N 
            System.out.print("Setting BCG module measurement direction to normal: ");
            builder = Json.createObjectBuilder();
             // NOI18N 
            builder.add("dir", 0);
            
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/dir", login, pass, 
                        builder.build(), testTime);
            printApiResult(result); 
            
             // NOI18N 
           System.out.print("BCG module measurement direction: ");
            bcgDir = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/dir", login, 
                    pass, testTime);
             // NOI18N 
            if (bcgDir.getJsonNumber("dir").intValue() != 0) {
                // NOI18N 
                System.out.println("failed, direction was " + bcgDir.getJsonNumber("dir").intValue());
            } else {
                System.out.println(bcgDir.getJsonNumber("dir").intValue()); 
            }
            
            // Set parameters      
             // NOI18N 
            System.out.print("Set funny parameters for BCG module...: ");
            // A fixed parameter string is written and read back. Then "set_default_pars" is sent
            // and the result is compared with defValues from the -defs argument.
            builder = Json.createObjectBuilder();
             // NOI18N 
            String pars = "1,2,3,4,5,6";
             // NOI18N 
            builder.add("pars", pars);
            
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/pars", login, pass, 
                        builder.build(), testTime);
            printApiResult(result); 
            
            // Get parameters      
             // NOI18N 
            System.out.print("BCG module calibration parameters: ");  
            JsonObject bcgPars2 = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/pars", 
                    login, pass, testTime);
             // NOI18N 
             String parsStr = bcgPars2.get("pars").toString().replaceAll("\"", "");
            
             // NOI18N 
            if (!parsStr.equals(pars)) { 
                // NOI18N 
                System.out.println("failed, parameters were " + parsStr);
            } else {
                System.out.println(parsStr);
            }  
            
            // Restore default parameters    
             // NOI18N 
            System.out.print("Set BCG module default calibration parameters...: ");
             // NOI18N 
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/cmd", 
                    login, pass, Json.createObjectBuilder().add("cmd", "set_default_pars").build(), 
                    testTime);
            printApiResult(result);            
             
            // Get parameters      
             // NOI18N 
            System.out.print("BCG module calibration parameters: ");  
            bcgPars2 = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/pars", login, 
                    pass, testTime);
             // NOI18N 
            parsStr = bcgPars2.get("pars").toString().replaceAll("\"", "");
            
             // NOI18N 
            if (!parsStr.equals(defValues)) { 
                // NOI18N 
                System.out.println("failed, parameters were " + parsStr);
            } else {
                System.out.println(parsStr);
            }
            
             // NOI18N 
            System.out.print("Set funny parameters for BCG module...: ");
            // The same parameters are written again and then a "restore" is sent. The parameters
            // must again equal defValues for the check to pass.
            builder = Json.createObjectBuilder();
             // NOI18N 
            builder.add("pars", pars);
            
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/pars", login, pass, 
                        builder.build(), testTime);
            printApiResult(result);
         

            // Restore factory parameters 
             // NOI18N 
            System.out.print("Set BCG module factory parameters...: ");
             // NOI18N 
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/cmd", 
                    login, pass, Json.createObjectBuilder().add("cmd", "restore").build(), 
                    testTime);
            printApiResult(result);            
             
            // Get parameters      
             // NOI18N 
            System.out.print("BCG module calibration parameters: ");  
            bcgPars2 = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/pars", login, 
                    pass, testTime);
             // NOI18N 
            parsStr = bcgPars2.get("pars").toString().replaceAll("\"", "");
            
             // NOI18N 
            if (!parsStr.equals(defValues)) { 
                // NOI18N 
                System.out.println("failed, parameters were " + parsStr);
            } else {
                System.out.println(parsStr);
            }
           
            // Phase 1           
             // NOI18N 
            System.out.print("Starting calibration phase 1...: ");
            // Phase 1 calibration is started by posting phase 1, and the loop below polls
            // /bcg/cali until it ends.
            builder = Json.createObjectBuilder();
             // NOI18N 
            builder.add("phase", 1); 
            
            JsonObject caliPhase1 = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/cali", 
                    login, pass, builder.build(), testTime);
            printApiResult(caliPhase1);             
                     
            // Wait for phase 1 to finish
            boolean end = false;
            int retryCount = 5;
            int previousStep = -1;
            
            // Each poll ends the loop on one of four outcomes. Five null replies give "no reply".
            // A step other than 255 with status other than -1 means "not in progress". A step
            // equal to the previous one also fails. Step 255 means done; otherwise the loop waits
            // one second and polls again.
            while (!end) {
                JsonObject cali3 = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/cali", 
                        login, pass, testTime);
                
                if (cali3 == null) {
                    --retryCount;
                    
                    if (retryCount == 0) {
                        end = true;
                        
                        String error = "Calibration failed: no reply from host"; 
                        System.out.println(error);
                    } 
                    
                    continue;
                }
                
                int step = cali3.getJsonNumber("step").intValue();
                int phase = cali3.getJsonNumber("phase").intValue();
                int status = cali3.getJsonNumber("status").intValue();
               
                // A step other than 255 must come with status -1 to go on. For example, step 3
                // with status -1 continues, step 3 with status 0 fails, and step 255 passes with
                // any status.
                if ((step != 255) && (status != -1)) {
                    end = true;
                    
                    String error = "Calibration failed: calibration not in progress";
                    System.out.println(error);
                    
                    continue;
                } else if (previousStep == step) {
                    end = true;
                    
                    String error = "Calibration failed: previous calibration step equals this step";
                    System.out.println(error);
                    
                    continue;
                }
                
                previousStep = step;
                    
                String msg = "Calibration phase: ";                     
                // Phase 1 is printed as the empty-bed phase and any other phase as the
                // occupied-bed phase.
                if (phase == 1) { // NOI18N 
                    msg += "empty bed"; // NOI18N 
                } else {
                    msg += "occupied bed"; // NOI18N 
                }
                msg += ", step: " + step + ", flags: " + status;
                System.out.println(msg);
                     
                if (step == 255) {
                    end = true;
                     // NOI18N 
                    System.out.println("End of calibration");
                } else {
                    Thread.sleep(1000);
                }
            }   
            
            // Phase 2           
             // NOI18N 
            System.out.print("Starting calibration phase 2...: ");
            builder = Json.createObjectBuilder();
             // NOI18N 
            builder.add("phase", 2); 
            
            // Phase 2 uses the same polling rules, with retryCount and previousStep reset first.
            JsonObject caliPhase2 = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/cali", 
                    login, pass, builder.build(), testTime);
            printApiResult(caliPhase2);  
            
            // Wait for phase 2 to finish
            end = false;
            retryCount = 5;
            previousStep = -1;
            
            while (!end) {
                JsonObject cali2 = HttpApiClient.getJson("http://" + ip[0] + ":80/bcg/cali", 
                        login, pass, testTime);
                
                if (cali2 == null) {
                    --retryCount;
                    
                    if (retryCount == 0) {
                        end = true;
                        
                        String error = "Calibration failed: no reply from host"; // NOI18N 
                        System.out.println(error);
                    } 
                    
                    continue;
                }
                
                int step = cali2.getJsonNumber("step").intValue();
                int phase = cali2.getJsonNumber("phase").intValue();
                int status = cali2.getJsonNumber("status").intValue();
               
                if ((step != 255) && (status != -1)) {
                    end = true;
                    
                    String error = "Calibration failed: calibration not in progress";
                    System.out.println(error);
                    
                    continue;
                } else if (previousStep == step) {
                    end = true;
                    
                    String error = "Calibration failed: previous calibration step equals this step";
                    System.out.println(error);
                    
                    continue;
                }
                
                previousStep = step;
                    
                String msg = "Calibration phase: ";                     
                if (phase == 1) {
                    msg += "empty bed"; 
                } else {
                    msg += "occupied bed"; 
                }
                msg += ", step: " + step + ", flags: " + status;
                System.out.println(msg);
                     
                if (step == 255) {
                    end = true;
                    
                    System.out.println("End of calibration");
                } else {
                    Thread.sleep(1000);
                }
            }   
            
            // - - - - Restore parameters to the default ones - - - -
            Thread.sleep(testTime);
            // After pausing testTime milliseconds, the defaults are set and then "restore" is
            // sent, so the module ends the test on its restored parameters.
            System.out.print("Set BCG module default calibration parameters...: ");                     
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/cmd", 
                    login, pass, Json.createObjectBuilder().add("cmd", "set_default_pars").build(), 
                    testTime);
            printApiResult(result);
            
            System.out.print("Set BCG module factory parameters...: ");                     
            result = HttpApiClient.postJson("http://" + ip[0] + ":80/bcg/cmd", 
                    login, pass, Json.createObjectBuilder().add("cmd", "restore").build(), 
                    testTime);
            printApiResult(result);
                        
        } catch (Exception error) {
            // Any exception, such as a missing JSON key, a null reply or an interrupted sleep,
            // stops the remaining steps and prints "Test failed". "DONE!" is printed either way.
            System.out.println("Test failed");
            error.printStackTrace();
        }
       
        System.out.println("DONE!");
    }
    
    /**
     * windowClosed needs no work because exit has already done the cleanup by then.
     */
    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowActivated(WindowEvent e) {
        // Always-on-top acts as a one-time hint: on activation the window comes to the front and
        // the flag is cleared.
        if (this.isAlwaysOnTop()) {
            toFront();
            setAlwaysOnTop(false);
        }
    }

    @Override
    public void windowClosing(WindowEvent e) {        
        // Every close request goes through the confirmed exit path.
        exit(true);
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        // On deactivation a window still marked always-on-top is sent behind others and the flag
        // is cleared.
        if (this.isAlwaysOnTop()) {
            toBack();
            setAlwaysOnTop(false);
        }
    }

    /**
     * Iconify and open events need no handling.
     */
    @Override
    public void windowDeiconified(WindowEvent e) {}

    @Override
    public void windowIconified(WindowEvent e) {}

    @Override
    public void windowOpened(WindowEvent e) {}

    /**
     * The component callbacks are required by ComponentListener but do nothing, since the window
     * is not resizable.
     */
    @Override
    public void componentResized(ComponentEvent e) {}

    @Override
    public void componentMoved(ComponentEvent e) {}

    @Override
    public void componentShown(ComponentEvent e) {}

    @Override
    public void componentHidden(ComponentEvent e) {}

    
    /**
     * Sets the static dataPending flag shared by all threads. Like the other static setters here,
     * it returns the value it was given.
     */
    public static boolean setDataPending(boolean dataPending) {
        BCGDemoGUI.dataPending = dataPending;
        return dataPending;
    }

    /**
     * The static accessors take the window as a parameter and read or write its private fields for
     * the listener and task classes.
     */
    public static Properties getProperties(BCGDemoGUI instance) {
        return instance.properties;
    }

    public static java.awt.Image getAppIcon() {
        return appIcon;
    }

    public static boolean isBcgMode() {
        return bcgMode;
    }

    public static ProgressMonitor setProgressMonitor(BCGDemoGUI instance, ProgressMonitor newProgressMonitor) {
        instance.progressMonitor = newProgressMonitor;
        return newProgressMonitor;
    }

    public static JFrame getFrame(BCGDemoGUI instance) {
        return instance.frame;
    }

    public static int getCommandState(BCGDemoGUI instance) {
        return instance.commandState;
    }

    public static BcgDevice getBcgConnection(BCGDemoGUI instance) {
        return instance.bcgConnection;
    }

    public static VitalsPanel getChartPanel(BCGDemoGUI instance) {
        return instance.chartPanel;
    }

    public static int setCommandState(BCGDemoGUI instance, int state) {
        instance.commandState = state;
        return state;
    }

    public static ProgressMonitor getProgressMonitor(BCGDemoGUI instance) {
        return instance.progressMonitor;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static boolean setProgressShown(BCGDemoGUI instance, boolean b) {
        instance.progressShown = b;
        return b;
    }

    public static ChartWindow getChartWindow(BCGDemoGUI instance) {
        return instance.chartWindow;
    }

    public static ChartWindow setChartWindow(BCGDemoGUI instance, ChartWindow chartsWindow) {
        instance.chartWindow = chartsWindow;
        return chartsWindow;
    }

    /**
     * The argument is ignored, and receivedCount is always reset to 0.
     */
    public static int resetReceivedCount(BCGDemoGUI instance, int i) {
        instance.receivedCount = 0;
        return 0;
    }

    public static ResourceBundle getBundle(BCGDemoGUI instance) {
        return instance.bundle;
    }

    public static int setRetryCount(BCGDemoGUI instance, int count) {
        instance.retryCount = count;
        return count;
    }

    public static int getWaitCounter(BCGDemoGUI instance) {
        return instance.waitCounter;
    }

    public static StringBuilder setOutputBuffer(BCGDemoGUI instance, StringBuilder outBuff) {
        instance.outputBuffer = outBuff;
        return outBuff;
    }

    /**
     * Frame version is static, so it is read without a window instance.
     */
    public static int getFrameVersion() {
        return frameVersion;
    }

    public static boolean isTcp(BCGDemoGUI instance) {
        return instance.tcpMode;
    }

    public static StringBuilder getOutputBuffer(BCGDemoGUI instance) {
        return instance.outputBuffer;
    }

    public static int getCalibrationState(BCGDemoGUI instance) {
        return instance.calibrationState;
    }

    /**
     * Post-increment: with calibrationState at 2, the call returns 2 and leaves the field at 3.
     */
    public static int advanceCalibrationState(BCGDemoGUI instance) {
        return instance.calibrationState++;
    }

    public static String getTitleTextOf(BCGDemoGUI instance) {
        return instance.getTitleText();
    }

    public static boolean setModeChanging(BCGDemoGUI instance, boolean changing) {
        instance.modeChanging = changing;
        return changing;
    }

    public static boolean isDataPending() {
        return dataPending;
    }

    public static boolean isDebug(BCGDemoGUI instance) {
        return instance.debugMessages;
    }

    public static boolean isModeChanging(BCGDemoGUI instance) {
        return instance.modeChanging;
    }

    /**
     * Exposes the private writeOutput, with its file rotation, to other classes.
     */
    public static void writeOutputOf(BCGDemoGUI instance, String text) {
        instance.writeOutput(text);
    }

    /**
     * Returns the count before incrementing it, the same way advanceCalibrationState does.
     */
    public static int nextReceivedCount(BCGDemoGUI instance) {
        return instance.receivedCount++;
    }

    public static JPanel getCardPanel(BCGDemoGUI instance) {
        return instance.cardPanel;
    }

    public static JRadioButtonMenuItem getRawModeItem(BCGDemoGUI instance) {
        return instance.rawModeItem;
    }

    /**
     * Changes the static mode flag that writeLine uses to pick its parser and that the data
     * callbacks check for warnings.
     */
    public static boolean setBcgMode(boolean b) {
        bcgMode = b;
        return b;
    }

    public static JRadioButtonMenuItem getBcgModeItem(BCGDemoGUI instance) {
        return instance.bcgModeItem;
    }

    public static SensorDataCollector getReaderThread(BCGDemoGUI instance) {
        return instance.readerThread;
    }

    public static RawDataChart getRawChart(BCGDemoGUI instance) {
        return instance.rawChart;
    }

    public static Color getBackgroundColor(BCGDemoGUI instance) {
        return instance.backgroundColor;
    }

    public static JLabel setStatusLabel(BCGDemoGUI instance, JLabel stateLabel) {
        instance.statusLabel = stateLabel;
        return stateLabel;
    }

    public static JLabel getStatusLabel(BCGDemoGUI instance) {
        return instance.statusLabel;
    }

    public static boolean isBinaryProtocol(BCGDemoGUI instance) {
        return instance.binaryProtocol;
    }

    public static int getReceivedCount(BCGDemoGUI instance) {
        return instance.receivedCount;
    }

    public static boolean isProgressShown(BCGDemoGUI instance) {
        return instance.progressShown;
    }

    /**
     * Returns the retry count before incrementing, so a caller can compare the old value against a
     * limit.
     */
    public static int nextRetryCount(BCGDemoGUI instance) {
        return instance.retryCount++;
    }

    public static int getRetryCount(BCGDemoGUI instance) {
        return instance.retryCount;
    }

    /**
     * Gives other classes access to the private connectDevice.
     */
    public static boolean connectDeviceOf(BCGDemoGUI instance) {
        return instance.connectDevice();
    }

    public static boolean syncMeasurementDirection(BCGDemoGUI instance) {
        // False on success
        boolean status = false;
        
        // Returns true only when the TCP direction read fails. The serial branch always returns
        // false. TCP sets waitCounter to 10 and serial sets it to 5.
        if (instance.tcpMode) {   
            // Wait counter
            instance.waitCounter = 10;
            
            // Get IP address
            String ipAddr = instance.properties.getProperty("demo.tcp.connection.params");
            
            String[] ipStr = ipAddr.split(":");
            
            // Read
            logger.info("Reading measurement direction...");           
            
            // The direction is read from the host part of the TCP setting. A null reply counts as
            // failure and leaves the menu unchanged.
            Integer result = instance.bcgConnection.getDirection(ipStr[0]);
                
            if (result != null) {
                logger.info("Done");
                
                // 0 means normal and any other value inverted. Both the menu item and
                // normalDirection are updated so they agree.
                if (result == 0) {
                  // Normal direction
                  instance.normalDirItem.setSelected(true);  
                  instance.normalDirection = true;
                } else {
                  // Inverted direction
                  instance.invertedDirItem.setSelected(true); 
                  instance.normalDirection = false;
                }
            } else {
                // Failure
                status = true;
                logger.severe("Failed to read measurement direction");
            } 
        } else {
            // Wait counter
            instance.waitCounter = 5;
            
            // On serial, the binary protocol sends code 516 only while the connection is in
            // binaryMode. The text protocol instead sends "md0;" in BCG mode or "md1;" in raw
            // mode.
            if (instance.binaryProtocol) {
                if (instance.bcgConnection.binaryMode) {
                    instance.bcgConnection.sendFrame(1, 516);
                }
            } else if (bcgMode) {
                // BCG mode               
                instance.bcgConnection.setMode("md0;");                  
            } else {
                // Raw mode               
                instance.bcgConnection.setMode("md1;");                 
            }
        }
        
        return status;
    }

    public static SensorDataCollector setReaderThread(BCGDemoGUI instance, SensorDataCollector srt) {
        instance.readerThread = srt;
        return srt;
    }

    public static ConnectionDialog setConnectionDialog(BCGDemoGUI instance, ConnectionDialog newConnectionDialog) {
        instance.connectionDialog = newConnectionDialog;
        return newConnectionDialog;
    }

    public static boolean isStaticTcp(BCGDemoGUI instance) {
        return instance.staticTcpAddress;
    }

    public static ConnectionDialog getConnectionDialog(BCGDemoGUI instance) {
        return instance.connectionDialog;
    }

    /**
     * Stops data flow, closes the output file and the connection and shows the connection dialog again
     */
    public static void restartConnection(BCGDemoGUI instance) {
        // Teardown order: timer, reader thread, output file, then the device link. bcgConnection
        // and refreshTimer must be non-null here.
        instance.refreshTimer.stop();

        if (instance.readerThread != null) {
            instance.readerThread.requestStop();
            instance.readerThread.interrupt();
            instance.readerThread = null;
            DemoUtils.sleep(10);
        }

        // Unchecking the store item after closing the file keeps the menu in step with saving
        // being off, and also notifies StoreDataListener.
        if (instance.outputWriter != null) {
            try {
                instance.outputWriter.flush();
                instance.outputWriter.close();
            } catch (IOException error) {
                error.printStackTrace();
                logger.severe(error.getLocalizedMessage());
            }

            instance.outputWriter = null;
            instance.storeDataItem.setSelected(false);
        }

        // connect(false) is called only while the connection reports ready.
        if (instance.bcgConnection.isReady()) {
            instance.bcgConnection.connect(false);
        }

        // Every restart returns to BCG mode, with the static flag, the radio item and the shown
        // card set together.
        bcgMode = true;
        instance.bcgModeItem.setSelected(true);

        CardLayout layout = (CardLayout) instance.cardPanel.getLayout();
        layout.show(instance.cardPanel, "BCG");

        instance.progressShown = false;

        // A new ConnectionDialog is built each time. Device search is started only when no static
        // TCP address is configured, and the dialog is then shown.
        instance.connectionDialog = new ConnectionDialog(instance);
        if (!instance.staticTcpAddress) {
            instance.connectionDialog.startSearch();
        }
        instance.connectionDialog.showDialog();
    }

    public static boolean isReconnectPending(BCGDemoGUI instance) {
        return instance.reconnectPending;
    }

    /**
     * The argument is ignored, and the flag is always cleared to false.
     */
    public static boolean clearReconnectPending(BCGDemoGUI instance, boolean pending) {
        instance.reconnectPending = false;
        return false;
    }

    /**
     * The argument is ignored, and calibrationState always goes back to 0.
     */
    public static int resetCalibrationState(BCGDemoGUI instance, int i) {
        instance.calibrationState = 0;
        return 0;
    }

    public static boolean isNormalDirection(BCGDemoGUI instance) {
        return instance.normalDirection;
    }

    public static JRadioButtonMenuItem getNormalDirItem(BCGDemoGUI instance) {
        return instance.normalDirItem;
    }

    public static JRadioButtonMenuItem getInvertedDirItem(BCGDemoGUI instance) {
        return instance.invertedDirItem;
    }

    public static boolean setNormalDirection(BCGDemoGUI instance, boolean b) {
        instance.normalDirection = b;
        return b;
    }

    public static BufferedWriter getOutputWriter(BCGDemoGUI instance) {
        return instance.outputWriter;
    }

    public static BufferedWriter setOutputWriter(BCGDemoGUI instance, BufferedWriter fw) {
        instance.outputWriter = fw;
        return fw;
    }

    public static JCheckBoxMenuItem getStoreDataItem(BCGDemoGUI instance) {
        return instance.storeDataItem;
    }

    /**
     * The argument is ignored, and fileIndex goes to 0, so the next rotated file writeOutput opens
     * ends in "_1".
     */
    public static int resetFileIndex(BCGDemoGUI instance, int i) {
        instance.fileIndex = 0;
        return 0;
    }

    public static String setFileExtension(BCGDemoGUI instance, String ext) {
        instance.fileExtension = ext;
        return ext;
    }

    public static String setFileBase(BCGDemoGUI instance, String string) {
        instance.fileBase = string;
        return string;
    }

    public static String getFileBase(BCGDemoGUI instance) {
        return instance.fileBase;
    }

    public static String getFileExtension(BCGDemoGUI instance) {
        return instance.fileExtension;
    }

    public static boolean setFwQueried(BCGDemoGUI instance, boolean b) {
        instance.fwQueried = b;
        return b;
    }

    public static boolean isFwQueried(BCGDemoGUI instance) {
        return instance.fwQueried;
    }

    public static ParametersDialog getParametersDialog(BCGDemoGUI instance) {
        return instance.parametersDialog;
    }

    public static ParametersDialog setParametersDialog(BCGDemoGUI instance, ParametersDialog newParametersDialog) {
        instance.parametersDialog = newParametersDialog;
        return newParametersDialog;
    }

    public static JRadioButtonMenuItem getTwoChModeItem(BCGDemoGUI instance) {
        return instance.twoChModeItem;
    }

    public static String getAppName(BCGDemoGUI instance) {
        return instance.appName;
    }

    public static TrayNotifier getTrayNotifier(BCGDemoGUI instance) {
        return instance.trayNotifier;
    }

    public static SsdpDiscoveryThread setDiscoveryThread(BCGDemoGUI instance, SsdpDiscoveryThread newDiscoveryThread) {
        instance.discoveryThread = newDiscoveryThread;
        return newDiscoveryThread;
    }

    public static SsdpDiscoveryThread getDiscoveryThread(BCGDemoGUI instance) {
        return instance.discoveryThread;
    }

    public static String getAppVersion(BCGDemoGUI instance) {
        return instance.appVersion;
    }

    public static boolean setBinaryProtocol(BCGDemoGUI instance, boolean b) {
        instance.binaryProtocol = b;
        return b;
    }

    public static JMenuItem getResetTimestampItem(BCGDemoGUI instance) {
        return instance.resetTimestampItem;
    }

    public static JMenuItem getResetItem(BCGDemoGUI instance) {
        return instance.resetItem;
    }

    public static boolean setTcp(BCGDemoGUI instance, boolean b) {
        instance.tcpMode = b;
        return b;
    }

    public static String setSerialPort(BCGDemoGUI instance, String portId) {
        instance.serialPort = portId;
        return portId;
    }

    public static BcgDevice setBcgConnection(BCGDemoGUI instance, BcgDevice newConnection) {
        instance.bcgConnection = newConnection;
        return newConnection;
    }

    public static Timer getRefreshTimer(BCGDemoGUI instance) {
        return instance.refreshTimer;
    }

    /**
     * The argument is ignored, and waitCounter always goes to 0.
     */
    public static int resetWaitCounter(BCGDemoGUI instance, int i) {
        instance.waitCounter = 0;
        return 0;
    }

    /**
     * Switches the module over TCP to mode 0 (BCG) or 1 (raw). It stops the data flow and sends
     * the mode and reboot commands with retries, then restarts the reader and reconnects. The
     * calling thread blocks the whole time, including a 10-second reboot wait and a 2-second pause
     * at the end. readerThread, outputBuffer and refreshTimer must all be set.
     */
    public static void changeMode(BCGDemoGUI instance, int mode) {
        
        // Show dialog
        DisplayWindow waitDialog = 
                new DisplayWindow(instance, "Mode change", // NOI18N 
                        // NOI18N 
                        "Please wait until the mode change has been completed:");
        
        // The wait dialog is opened first, and each step appends its own progress line to it.
        waitDialog.open();
        
        // Stop data flow
        instance.refreshTimer.stop();

        // Close old streams
        instance.readerThread.requestStop();
        // The old reader is stopped and dropped before its transport is disconnected, and a new
        // collector is created below.
        instance.readerThread.interrupt();
        instance.readerThread = null;       

        // Close connection
        instance.bcgConnection.getTransport().disconnect();

        // Both charts are cleared so samples from the old mode are not mixed with the new ones.
        instance.chartPanel.reset();
        instance.rawChart.reset();

        // Delayed startup
        DemoUtils.sleep(10);

        // The dialog is shown through the event queue, and the short sleeps around it give that
        // task a moment to run.
        SwingUtilities.invokeLater(new WindowShowTask(instance, waitDialog));
        
        // Delayed startup
        DemoUtils.sleep(10);
        
        // Restart system
        instance.readerThread = new SensorDataCollector(instance);
        
        // Get IP address
        String ipAddr = instance.properties.getProperty("demo.tcp.connection.params");
        
        // Only the host part of "host:port" is passed to the mode, reboot and reconnect calls
        // below.
        String[] ipStr = ipAddr.split(":");
     
        // Set mode
        boolean failed = true;       
        int commandRetry = 10;      
        // Up to 10 tries. A try succeeds only on a non-null reply with errno 0. If the third try
        // works, the dialog shows two "retrying" lines and then "done".
        while ((failed) && (commandRetry > 0)) {
            // NOI18N 
            waitDialog.appendStep("Sending command to change " + // NOI18N 
                    // NOI18N 
                    ((mode == 0) ? "BCG" : "raw") + " data mode: ");                     
            logger.info("Setting BCG mode " + mode);
            
            JsonObject result = instance.bcgConnection.setOperatingMode(ipStr[0], mode);
                        
            if (result != null) {
                // NOI18N 
                // NOI18N 
                if (result.containsKey("errno") && 
                        (result.getJsonNumber("errno").intValue() == 0)) {
                    failed = false;
                    waitDialog.appendResult("done");  
                    continue; // NOI18N 
                }                             
            }
            // NOI18N 
            waitDialog.appendResult("retrying");
            // NOI18N 
            logger.severe("Set mode failed (mode set)");
            --commandRetry;
        }
                
        // If all 10 tries fail, the radio items go back to the mode in the static bcgMode flag,
        // since the user's selection was not applied.
        if (failed && (commandRetry == 0)) {             
            // Failure
            if (bcgMode) {
                instance.bcgModeItem.setSelected(true); 
                instance.rawModeItem.setSelected(false);
            } else {
                instance.bcgModeItem.setSelected(false); 
                instance.rawModeItem.setSelected(true);
            }
            // NOI18N 
            waitDialog.appendResult("Set mode failed (mode set)");
            instance.showMessage(instance.getTitleText(), "Set mode failed (mode set)"); // NOI18N 
        } else {
            // Reset to make the new mode effective
            commandRetry = 10;
            failed = true;
            // Once the mode is set, the node is rebooted with the same 10-try rule so the new mode
            // takes effect.
            while ((failed) && (commandRetry > 0)) {
                // NOI18N 
                waitDialog.appendStep("Sending command to reset BSN: ");
                logger.info("Reseting BCG node");
                
                // Reset        
                JsonObject result = instance.bcgConnection.reboot(ipStr[0]);
                
                if (result != null) {
                    // NOI18N 
                    // NOI18N 
                    if (result.containsKey("errno") && 
                            (result.getJsonNumber("errno").intValue() == 0)) {
                        failed = false;
                        waitDialog.appendResult("done");  
                        continue; // NOI18N 
                    }                             
                }
                // NOI18N 
                waitDialog.appendResult("retrying");
                // NOI18N 
                logger.severe("Set mode failed (reset)");
                --commandRetry;
            }
            
            if (failed && (commandRetry == 0)) {             
                // Failure
                if (bcgMode) {
                    instance.bcgModeItem.setSelected(true); 
                    instance.rawModeItem.setSelected(false);
                } else {
                    instance.bcgModeItem.setSelected(false); 
                    instance.rawModeItem.setSelected(true);
                }
                // NOI18N 
                waitDialog.appendResult("Set mode failed (reset)");
                instance.showMessage(instance.getTitleText(), "Set mode failed (reset)"); // NOI18N 
            } else {
                // NOI18N 
                waitDialog.appendStep("Waiting 10 seconds for BSN to complete rebooting: "); 

                // After the reboot command, the link is connected and then disconnected before the
                // fixed 10-second wait for the node to come back up.
                instance.bcgConnection.connect(instance.debugMessages);                 
                
                instance.bcgConnection.getTransport().disconnect();

                logger.info("Disconnected");
                logger.info("Waiting for 10 seconds...");

                DemoUtils.sleep(10000);

                waitDialog.appendResult("done");
            
                // Mode 0 sets bcgMode and uses a CRLF line delimiter. Mode 1 clears bcgMode and
                // uses a comma delimiter. Any other mode leaves the flag and delimiter unchanged.
                switch (mode) {
                    case 0:
                        {
                            bcgMode = true;
                            // Set new end of line delimiter for data 
                            instance.readerThread.setDelimiter("\r\n"); 
                            SwingUtilities.invokeLater(new ShowBcgModeTask(instance)); 
                            break;
                        }
                    case 1:
                        bcgMode = false;
                        // Set new end of line delimiter for data 
                        instance.readerThread.setDelimiter(",");                    
                        SwingUtilities.invokeLater(new ShowRawModeTask(instance));
                        break;
                    default:
                        break;
                }

                DemoUtils.sleep(10);
            }
        }
        
        // The pending text buffer is emptied so that data from before the switch is not parsed in
        // the new mode.
        instance.outputBuffer.delete(0, instance.outputBuffer.length());
                
        // Restart reader
        instance.readerThread.closeSource();
        // closeSource comes before start, so the new reader begins without any earlier data
        // source.
        instance.readerThread.start();
        
        if (!instance.bcgConnection.isReady()) {               
            // Listeners are cleared before reconnecting, and connectDevice is then tried up to 10
            // times.
            instance.bcgConnection.listeners.clear(); 
            // NOI18N 
            logger.log(Level.INFO, "Connecting to demo board.."); 
            int retryCount = 10;
            // Connect again            
            while (retryCount > 0) {
               // NOI18N 
                waitDialog.appendStep("Reconnecting to BSN: ");
                
                if (instance.connectDevice()) {
                    // NOI18N 
                    waitDialog.appendResult("done");                     
                    // NOI18N 
                    logger.log(Level.INFO, "Connected");                    
                    break;
                }
                
                // NOI18N 
                waitDialog.appendResult("retrying");                
                // NOI18N 
                logger.severe("Set mode failed (connect)");
                --retryCount;
            }
            
            // A reconnect that fails 10 times resets both counters and reports the failure.
            if (retryCount == 0) {
                instance.receivedCount = 0;
                instance.waitCounter = 0; 
               // NOI18N 
                waitDialog.appendResult("Set mode failed (connect)");                
                instance.showMessage(instance.getTitleText(), "Set mode failed (connect)"); // NOI18N                  
            } else {
                if (instance.bcgConnection.isReady()) {
                    dataPending = false;                                        

                    waitDialog.appendStep("Waiting for data: "); // NOI18N 

                    // The wait for the first sample lasts up to 200 polls of 100 ms, about 20
                    // seconds, ending as soon as receivedCount is non-zero.
                    int waitCount = 200;
                    logger.info("Waiting for data..");
                    while ((instance.receivedCount == 0) && (waitCount > 0)) {
                        DemoUtils.sleep(100);
                        --waitCount;                     
                    }  

                    // The step also reports failure if an earlier mode-set or reboot step failed,
                    // even when data did arrive.
                    if (failed || (waitCount == 0)) { 
                        instance.receivedCount = 0;
                        instance.waitCounter = 0;
                         // NOI18N 
                        waitDialog.appendResult("failed");
                         // NOI18N 
                        logger.severe("Set mode failed (collect data)"); 
                        // NOI18N 
                        instance.showMessage(instance.getTitleText(), "Set mode failed (collect data)"); 
                    } else {
                        // NOI18N 
                        waitDialog.appendResult("done");
                        // NOI18N 
                        waitDialog.appendResult("Mode change was successfully completed"); 
                        logger.info("Mode change was successfully completed");
                        
                    } 
                }
            }
        } else {
            // When the connection was already ready, no reconnect is tried and only the counters
            // are reset.
            instance.receivedCount = 0;
            instance.waitCounter = 0;
        }
                
        // Restart data flow
        instance.refreshTimer.start();
       
        // Make sure the dialog is shown before closing 
        DemoUtils.sleep(2000);
        // The 2-second pause keeps the final result lines visible before the dialog is hidden and
        // disposed.
        waitDialog.setVisible(false);
        waitDialog.dispose();
    }   
  
}
