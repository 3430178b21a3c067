// Stand-in for ksoap2 (not served by any registry): only the members LoginActivity calls.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * An element with child elements, kept in document order. A child that holds only text is kept
 * as its String.
 */
public class SoapObject {
    final String namespace, name;
    final ArrayList<String> nombres = new ArrayList<>();
    final ArrayList<Object> valores = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String nombre, Object valor) {
        nombres.add(nombre);
        valores.add(valor);
        return this;
    }

    public Object getProperty(int index) {
        return valores.get(index);
    }

    public int getPropertyCount() {
        return valores.size();
    }

    public String getPropertyName(int index) {
        return nombres.get(index);
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < valores.size(); i++) {
            sb.append(nombres.get(i)).append('=').append(valores.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
