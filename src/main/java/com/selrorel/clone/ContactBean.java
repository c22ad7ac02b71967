/*
 * Holds one contact's name, email and phone numbers, and renders them as a single text line.
 */
package com.selrorel.clone;

import java.util.ArrayList;
import java.util.List;

public class ContactBean {
    public String name;
    public List<String> numbers;
    public String email;

    public ContactBean() {
        numbers = new ArrayList<String>(1);
    }

    @Override
    public String toString() {
        // Example: name A, email null, numbers [1, 2] gives "name=A,email=null
        // ,number=1,number=2"; the space before the first number comes from the format string.
        StringBuilder builder =new StringBuilder(String.format("name=%s,email=%s ",name,email));
        for(String number:numbers) {
            builder.append(",number=").append(number);
        }
        return builder.toString();
    }

}
