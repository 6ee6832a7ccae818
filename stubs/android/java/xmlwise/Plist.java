// Stand-in for xmlwise's Plist (xmlwise is not served): it hands the parsing of an XML plist on to
// dd-plist and gives the result as plain Java values: Map, List, String, Integer/Long/Double,
// Boolean, Date (other values as dd-plist converts them).
package xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.XMLPropertyListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Plist {

    private Plist() {
    }

    /** The top dictionary of an XML plist; throws when the text is not one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromXml(String xml) throws Exception {
        NSObject racine = XMLPropertyListParser.parse(xml.getBytes("UTF-8"));
        if (!(racine instanceof NSDictionary)) {
            throw new IllegalArgumentException("the plist's top element is not a dict");
        }
        return (Map<String, Object>) convertir(racine);
    }

    private static Object convertir(NSObject objet) {
        if (objet instanceof NSDictionary) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, NSObject> entree : ((NSDictionary) objet).entrySet()) {
                map.put(entree.getKey(), convertir(entree.getValue()));
            }
            return map;
        }
        if (objet instanceof NSArray) {
            List<Object> liste = new ArrayList<>();
            for (NSObject element : ((NSArray) objet).getArray()) {
                liste.add(convertir(element));
            }
            return liste;
        }
        if (objet instanceof NSString) {
            return ((NSString) objet).getContent();
        }
        if (objet instanceof NSNumber) {
            NSNumber nombre = (NSNumber) objet;
            if (nombre.isBoolean()) {
                return nombre.boolValue();
            }
            if (nombre.isReal()) {
                return nombre.doubleValue();
            }
            long valeur = nombre.longValue();
            return valeur == (int) valeur ? (Object) (int) valeur : (Object) valeur;
        }
        if (objet instanceof NSDate) {
            return ((NSDate) objet).getDate();
        }
        return objet.toJavaObject();
    }
}
