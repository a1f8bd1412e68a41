package util;

/**
 * Settings fixed at build time: which quote source and screens are used, the data URLs and the
 * field tables that the fetch threads and screens read.
 */
public class AppConfig
{
    // Themes
    public static final int themeWhite = 0;
    public static final int themeBlack = 1;

    // Quote modes of the single stock screen
    public static final int quoteModeBrief = 0;
    public static final int quoteModeFull = 1;

    /**
     * The edit screen shows its count as "n/20" and refuses to add at this limit.
     */
    public static final int maxStocks = 20;

    // The launcher opens the rate prompt after this many launches without a rating.
    public static final int rateLaunches = 5;

    // Which quote source and screens are used
    public static final boolean useQuoteUrl = true;
    public static final boolean useGoogleCid = false;
    public static final boolean useInAppBrowser = true;
    public static final boolean useInAppNews = true;
    public static final boolean ADMOB_ENABLED = true;
    public static final boolean symbolSearchEnabled = true;
    public static final boolean allsOptionEnabled = true;
    public static final String[] symbolSuffixes = { ".L" };

    // Fetch thread arguments: category and query type
    public static final int CATEGORY_INDEX = 1;
    public static final int QUERY_STOCKS = 0;
    // a stock category, so the answer is read with quoteFieldNames
    public static final int quotePrimaryOption = 0;
    public static final int quoteSecondaryOption = QUERY_STOCKS;

    // Every data URL starts with the finance server's base; the system property points it elsewhere.
    public static String serverBase = System.getProperty("yourstock.server", "http://localhost:8765");
    public static String searchUrlPrefix = serverBase + "/search?q=";
    public static String searchUrlSuffix = "";
    // The FTSE 100 comes first, so the asked stock is entry 1.
    public static String quoteUrlHead = serverBase + "/quote?q=%5EFTSE,";
    public static String stockListUrl = serverBase + "/quote?q=";
    public static String indicesUrl = serverBase + "/quote?q=%5EFTSE,%5EFTMC,%5EDJI,%5EGSPC,%5EIXIC,%5EN225,%5EHSI,%5EGDAXI,%5EFCHI";
    public static String chartUrl = serverBase + "/chart?q=";
    public static String newsUrl = serverBase + "/news?q=";
    /**
     * These two are not built on serverBase, so the system property does not move them.
     */
    public static final String yahooChartUrl = "https://finance.yahoo.com/chart/";
    public static final String yahooQuoteUrl = "https://finance.yahoo.com/quote/";

    // Quote fields: column 0 is the key of the quote answer.
    public static final int quoteColumn = 0;
    /**
     * One field name per row; the row constants below index this table, so reordering it breaks
     * them (priceRow 2 is "l", marketCapRow 15 is "mc").
     */
    public static final String[][] quoteFieldNames = {
            { "t" }, { "name" }, { "l" }, { "c" }, { "cp" }, { "lt" }, { "op" }, { "lo" }, { "hi" },
            { "lo52" }, { "hi52" }, { "vo" }, { "eps" }, { "pe" }, { "beta" }, { "mc" } };
    public static final int symbolRow = 0;
    public static final int priceRow = 2;
    public static final int changeRow = 3;
    public static final int changePercentRow = 4;
    public static final int dateTimeRow = 5;
    public static final int openRow = 6;
    public static final int dayRangeFromRow = 7;
    public static final int dayRangeToRow = 8;
    public static final int weekRangeFromRow = 9;
    public static final int weekRangeToRow = 10;
    public static final int volumeRow = 11;
    public static final int epsRow = 12;
    public static final int peRatioRow = 13;
    public static final int betaRow = 14;
    public static final int marketCapRow = 15;

    // Index fields, read with CATEGORY_INDEX
    public static final String[][] INDEX_FIELDS = { { "t" }, { "name" }, { "l" }, { "c" }, { "cp" } };

    // Search result fields
    public static final String[][] SEARCH_FIELDS = { { "symbol" }, { "name" }, { "type" }, { "exchDisp" } };
    /**
     * Indexes into SEARCH_FIELDS, in the same order.
     */
    public static final int FIELD_SYMBOL = 0;
    public static final int FIELD_NAME = 1;
    public static final int FIELD_TYPE = 2;
    public static final int FIELD_EXCHANGE = 3;

    // Markets whose codes keep their suffix
    public static final String[][] exchangeTable = { { "NYSE" }, { "NASDAQ" } };
}
