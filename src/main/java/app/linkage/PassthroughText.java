/*
 * A TextItem whose translate returns its argument unchanged.
 */
package app.linkage;

public class PassthroughText extends TextItem{
 public PassthroughText(String name){
        super(name);
        
    } 
@Override
public String translate(String name){
    return name;
}
}
