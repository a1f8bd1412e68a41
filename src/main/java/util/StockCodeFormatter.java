package util;

/** The code shown for a symbol: without the ".L" suffix and without an index's leading "^". */
public class StockCodeFormatter
{
    public static String format(String symbol, String type)
    {
        if (symbol == null)
        {
            return "";
        }
        // "^FTSE" gives "FTSE" and "VOD.L" gives "VOD". Only one leading "^" and only the ".L"
        // suffix are removed; null gives "".
        String code = symbol.startsWith("^") ? symbol.substring(1) : symbol;
        return code.endsWith(".L") ? code.substring(0, code.length() - 2) : code;
    }
}
