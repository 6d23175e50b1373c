/*
 * Builds a short emoticon list in which each CountLabel pairs a drawable resource id, stored
 * through setCount, with the text code at the same index of the two parallel arrays.
 */
package com.zalrebex.wizzy.text;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.CountLabel;

import java.util.ArrayList;

public class SmallSmileList {
	@SuppressWarnings("FieldCanBeLocal")
	private Integer[] resIds = {R.drawable.hand_like_smile, R.drawable.hand_dislike_smile, R.drawable.question_smile, R.drawable.hehe_smile, R.drawable.kiss2_smile, R.drawable.cant_talk_smile};
    private String[] codes = {"(LIKE)", "(DISLIKE)", "<?", "|D", "(LIPS)", ":X"};
	private ArrayList<CountLabel> smiles;
	
	/**
	 * An index outside the list throws IndexOutOfBoundsException.
	 */
	public CountLabel getSmile(int i){
		return smiles.get(i);
	}
	
	public SmallSmileList(){
		smiles = new ArrayList<>();
		for(int i = 0; i < resIds.length; i++){
			CountLabel smile = new CountLabel();
			smile.setCount(resIds[i]);
			smile.setLabel(codes[i]);
			smiles.add(smile);
		}
	}

	public ArrayList<CountLabel> getSmiles() {
		return smiles;
	}
	
}
