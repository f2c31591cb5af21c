/*
 * Turns number text that arrives in arbitrary chunks into a fixed-size float array. Characters
 * from '<' through '>' are skipped. Number characters collect in a buffer, and any other character
 * parses that buffer into the next slot. After each chunk an unfinished number is parsed into the
 * current slot, so the last value appears even without a trailing separator.
 */
package com.brivorio.android.lepton;

public class FloatArray {
    private static String TAG = "Lepton";
    public String id;
    public int count;
    private StringBuilder buffer;
    private char[] space = new char[] {' '};
    public float[] floats;
    int stride;
    private boolean inComment;
    private int index;

    public FloatArray(String id, int count){
        index = 0;
        inComment = false;
        stride = 3;
        this.id = id;
        this.count = count;
        this.buffer = new StringBuilder(32);
        this.floats = new float[count];
    }
    
    public void addCharacters(char[] ch, int start, int length){
        for(int c = start; c < start+length; c ++){
            addCharacter(ch[c]);
        }
        // Written provisionally without advancing index. A later separator overwrites the slot
        // with the full number, e.g. chunks "1.5 2" then "5 " give 2 and then 25.
        if(buffer.length() > 0 && index < floats.length){
            peekFloat();
        }
    }
    
    private void peekFloat(){
        try{
            floats[index] = Float.parseFloat(buffer.toString());
        }catch(NumberFormatException e){
            // partial number; completed by later characters
        }
    }
    
    private void addCharacter(char c){
        if(inComment && c != '>')return;
        inComment = false;
        if(c == '<'){
            inComment = true;
            return;
        }
         
        boolean floatChar = Character.isDigit(c) ||
                c == '+' || c == '-' || c == 'E' || c == 'e' || c == '.';
        if(floatChar){
            buffer.append(c);    
        }else{
            if(buffer.length() > 0){
                putFloat();
            }
        }
    }
    
    private void putFloat(){
        float f = Float.parseFloat(buffer.toString());
        floats[index ++] = f;
        buffer.setLength(0);
    }
}
