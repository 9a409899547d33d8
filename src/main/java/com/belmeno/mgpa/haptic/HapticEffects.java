package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.haptic2.HapticEffect;

/**
* Encapsulate all the haptic effects we support.
*/
public class HapticEffects {
	
	  public static enum Effect implements HapticEffect.EffectInfo{
			/**
			 * Also the fromName fallback for unknown names.
			 */
			EFFECT1("EFFECT1", 65),

			EFFECT2("EFFECT2", 50),

			EFFECT3("EFFECT3", 35),

			EFFECT4("EFFECT4", 40),

			EFFECT5("EFFECT5", 30),

			EFFECT6("EFFECT6", 30),

			EFFECT7("EFFECT7", 30),

			EFFECT8("EFFECT8", 25),

			EFFECT9("EFFECT9", 25),
			
			EFFECT10("EFFECT10", 25),
			
			EFFECT11("EFFECT11", 25),

			EFFECT12("EFFECT12", 25),

			EFFECT13("EFFECT13", 20),
			
			EFFECT14("EFFECT14", 20),
			
			EFFECT15("EFFECT15", 20),
			
			EFFECT16("EFFECT16", 20),
			
			EFFECT17("EFFECT17", 20),
			
			EFFECT18("EFFECT18", 20);
	
		  
			private String name;
			private int    strength;
			/**
			 * fromName matches this string, not the constant identifier, so keep both in step.
			 */
			Effect(String name, int strength){
				this.name = name;
				this.strength = strength;
			}

			/** Returns the effect with the given name, or EFFECT1 if none matches. */
			public static Effect fromName(String name){
				Effect[] array = values();
				
				for(Effect effect:array){
					// Case-sensitive; a null name never matches, so it also gets EFFECT1.
					if(effect.getName().equals(name)){
						return effect;
					}
				}
				
				return EFFECT1;
			}

			public String getName(){
				return name;
			}

			int getStrength(){
				return strength;
			}

			/** The strength figure is the effect's length in milliseconds. */
			public int getDuration(){
				return strength;
			}
	  }
}
