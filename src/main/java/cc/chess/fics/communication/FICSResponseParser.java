/*
 * Turns tagged replies from a chess server into data objects. parseTaggedCommand reads the numeric
 * tag between the first two char-22 separators and hands the rest of the reply to one of the
 * private parsers, returning null for tags it does not know. Each parser splits its text into
 * lines and reads them by token position, fixed character offsets or substring cuts. Four of the
 * five parsers catch exceptions per line, so a malformed line is logged and skipped while the rest
 * still parse; the finger parser wraps all lines in one try, so its first failure ends it with
 * whatever was filled so far. The history, games and sought parsers each reuse one array of token
 * slots across the lines of a call.
 */
package cc.chess.fics.communication;

import cc.chess.fics.data.FICSPlayer;
import cc.chess.fics.data.FingerData;
import cc.chess.fics.data.GameOffer;
import cc.chess.fics.data.HistoryItem;
import cc.chess.fics.data.ViewableGame;
import cc.chess.util.Logger;
import cc.chess.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

public class FICSResponseParser {
	/**
	 * Returns whatever the selected parser returns, so the result type depends on the tag and
	 * callers must cast it.
	 */
	public Object parseTaggedCommand(String reply) {
		//the reply starts with two numbers separated by char 22; the second one selects the parser
		int command_first = Integer.parseInt(StringUtils.substringBefore(reply, "" + (char)22).substring(1)); 
		// The second number is the text between the first and second char-22 separators.
		int command_second = Integer.parseInt(StringUtils.substringBefore(StringUtils.substringAfter(reply,"" + (char)22),"" + (char)22));

		switch(command_second){  
		// Each case hands on only the text after the tag number and its separator, so the parsers
		// see just the body.
		case 37 : return parseFingerResponse(StringUtils.substringAfter(reply, "37" + (char)22));
		case 43 : return parseGames(StringUtils.substringAfter(reply, "43" + (char)22));
		case 51 : return parseHistory(StringUtils.substringAfter(reply, "51" + (char)22));
		case 85 : return FICSCommunicationImpl.PASSWORD_CHANGED;
		// Unlike the other cases, the whole reply, tag included, is passed to the who parser.
		case 146 : return parseWhoResponse(reply);
		case 157 : return parseSought(StringUtils.substringAfter(reply, "157" + (char)22));
		}
		// Any tag other than the six handled yields null, so callers must expect a null result.
		return null;
	}

	/**
	 * Reads a listing whose lines each hold up to three entries, each a short prefix, a
	 * one-character mark and a name, and collects one FICSPlayer per accepted name.
	 */
	private Object parseWhoResponse(String reply){
		List players = new ArrayList<FICSPlayer>();
		// Lines are split on the two-character sequence \n\r, not on single newlines.
		String[] lines = reply.split("\n\r");
		for(String line : lines){
			Logger.log(line);
			try {
				int length = line.length();
				// An empty line ends the whole loop, not just this line, so no line after it is
				// read.
				if(length == 0)
				{
					break;
				}
				FICSPlayer firstPlayer = new FICSPlayer();
				FICSPlayer secondPlayer = new FICSPlayer();  
				FICSPlayer thirdPlayer = new FICSPlayer();
				int pos=0;
				char ch;  
				ch = line.charAt(pos);
				int markOffset = 0;
				// markOffset ends as the distance from the entry start to the first mark
				// character, or as 7 when none appears within six characters.
				while(true)
				{
					markOffset++;
					try{
						ch = line.charAt(pos + markOffset);
						if(ch == ' ' || ch == '^' || ch == '~' || ch== ':' || ch == '#' || ch == '.' || ch == '&' || markOffset > 6 || (pos + markOffset) > 100){
							break;
						}
					}
					catch(StringIndexOutOfBoundsException ex)
					{
						ex.printStackTrace();
						break;
					}   		
				}
				// For example, "1500^name" stops with markOffset=4 at '^', so the name starts at index 5.
				// An entry of 6 or more characters before the mark skips the rest of the line.
				if(markOffset<= 5 && markOffset >= 1)
				{
					int i=pos+markOffset+1;
					// If the scan above ran off the end of a short line, this charAt throws and
					// the outer catch drops the line.
					ch = line.charAt(pos+markOffset);
					if(ch == ' ' || ch == '^' || ch == '~' || ch== ':' || ch == '#' || ch == '.' || ch == '&')
					{
						firstPlayer.setCurrentState("" + ch);
					}
					else{	continue;}
					String name="";
					// The character right after the mark is taken without a space check; a leading
					// space is removed by the trim below.
					ch = line.charAt(i);
					name = name + ch;
					i++;
					while(true)
					{
						if(i >= length)
						{
							break;
						}
						ch = line.charAt(i);  
						if(ch == ' ')
						{
							break;
						}
						name = name + ch;
						i++;
						if(i > 100)
						{
							break;
						}
					}
					name = name.trim();
					firstPlayer.setName(name);
					// Names containing "(C)" and empty names are left out, but the rest of the
					// line is still read.
					if(!firstPlayer.getName().contains("(C)")){
						if(!firstPlayer.getName().equals("")){
							players.add(firstPlayer);
						}
					}
					Logger.log("Player 2");
					try{
						// Skips the spaces up to the next column; reaching the end of the line
						// throws, and continue moves on with the first entry already kept.
						while(true)
						{
							ch = line.charAt(i);
							if(ch == ' ')
							{
								i++;
							}
							else
							{
								break;	
							}
							if(i > 150)
							{
								break;
							}
						}
					}
					catch(IndexOutOfBoundsException ex)
					{
						continue;
					}
					pos=i;
					ch = line.charAt(pos);
					markOffset = 0;
					// Same scan as for the first entry, but pos moves with markOffset and charAt
					// is unguarded, so running off the line goes to the outer catch, which keeps
					// entries already added.
					while(true)
					{
						markOffset++;
						pos++;
						ch = line.charAt(pos);
						if(ch == ' ' || ch == '^' || ch == '~' || ch== ':' || ch == '#' || ch == '.' || ch == '&' || markOffset > 6 || pos > 200){
							break;
						}
					}
					if(markOffset<= 5 && markOffset >= 1)
					{
						// pos now points past the mark: charAt(pos - 1) is the mark and pos is the
						// first name character.
						pos++;
						ch = line.charAt(pos - 1);
						if(ch == ' ' || ch == '^' || ch == '~' || ch== ':' || ch == '#' || ch == '.' || ch == '&')
						{
							secondPlayer.setCurrentState("" + ch);
						}
						else{	continue;}
						String secondname="";
						ch = line.charAt(pos);
						secondname = secondname + ch;
						pos++;
						while(true){
							if(pos >= length){
								break;
							}
							ch = line.charAt(pos);  
							if(ch == ' '){
								break;
							}
							secondname = secondname + ch;
							pos++;
							if(pos > 150){
								break;
							}
						}
						secondname = secondname.trim();
						secondPlayer.setName(secondname);
						if(!secondPlayer.getName().contains("(C)")){
							if(!secondPlayer.getName().equals("")){
								players.add(secondPlayer);
							}
						}
						Logger.log("Player 3");

						try{
							while(true){
								ch = line.charAt(pos);
								if(ch == ' ')
								{
									pos++;
								}else{break;}
								if(pos > 150)
								{break;}
							}
						}
						catch(IndexOutOfBoundsException ex)
						{
							continue;
						}
						// The third column repeats the second column's steps with its own offset
						// counter.
						int thirdMarkOffset = 0;
						ch = line.charAt(pos);
						while(true)
						{
							pos++;
							thirdMarkOffset++;
							ch = line.charAt(pos);
							if(ch == ' ' || ch == '^' || ch == '~' || ch== ':' || ch == '#' || ch == '.' || ch == '&' || thirdMarkOffset > 6 || pos > 200){
								break;
							}
						}
						if(thirdMarkOffset<= 5 && thirdMarkOffset >= 1)
						{
							pos++;
							ch = line.charAt(pos - 1);
							if(ch == ' ' || ch == '^' || ch == '~' || ch== ':' || ch == '#' || ch == '.' || ch == '&')
							{
								thirdPlayer.setCurrentState("" + ch);
							}
							else{	continue;}
							String thirdname="";
							ch = line.charAt(pos);
							thirdname = thirdname + ch;
							pos++;
							while(true){
								if(pos >= length){
									break;
								}
								ch = line.charAt(pos);  
								if(ch == ' '){
									break;
								}
								thirdname = thirdname + ch;
								pos++;
								if(pos > 200){
									break;
								}
							}
							thirdname = thirdname.trim();
							thirdPlayer.setName(thirdname);
							if(!thirdPlayer.getName().contains("(C)")){
								if(!thirdPlayer.getName().equals("")){
									players.add(thirdPlayer);
								}
							}
						}
					}	
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}


		}
		Logger.log("leaving the parser. " + players.size() );
		// The list holds players in line order, and within a line in column order.
		return players;
	}

	/**
	 * Fills one FingerData from the reply: rating rows inside the table, plus the time-online and
	 * life-online lines wherever they appear.
	 */
	private Object parseFingerResponse(String finger) {
		FingerData fingerData = new FingerData();
		try{
			String lines[] = finger.split("\n");
			if(lines != null)
			{
				boolean inRatingTable = false;
				int length = lines.length;
				for(int j=0;j<length;j++)
				{
					String line = lines[j];
					// inRatingTable is only set after the header line has been handled, so the header
					// itself is never read as a rating row.
					if(inRatingTable){
						StringTokenizer stringtokenizer = new StringTokenizer(line);
						int count=0;
						while(stringtokenizer.hasMoreTokens())
						{
							String token = stringtokenizer.nextToken();
							count++;

							// Only the first token picks the variant; the inner loop keeps using
							// count, so the token after the variant name is count 1. For a row
							// "Blitz 1500 120.0 10 5 2 17 1600" this sets rating 1500, wins 10,
							// losses 5, draw 2 and best 1600, while the tokens at counts 2 and 6
							// are read but not stored.
							if(count==1){
								if(token.contains("Blitz")){
									while(stringtokenizer.hasMoreTokens())
									{
										token = stringtokenizer.nextToken();
										if(count==1)
										{
											fingerData.setBlitzRating(token);
										}else if(count==3)
										{
											fingerData.setBlitzWins(token);
										}
										else if(count==4)
										{
											fingerData.setBlitzLosses(token);
										}
										else if(count==5)
										{
											fingerData.setBlitzDraw(token);
										}
										else if(count==7)
										{
											fingerData.setBlitzBest(token);
										}
										count++;
									}
								}
								// When the Blitz loop ran, token now holds the last token it read,
								// and the tokenizer is exhausted, so the outer while ends after
								// this pass.
								if(token.contains("Standard")){
									while(stringtokenizer.hasMoreTokens())
									{
										token = stringtokenizer.nextToken();
										if(count==1)
										{
											fingerData.setStandardRating(token);
										}else if(count==3)
										{
											fingerData.setStandardWins(token);
										}
										else if(count==4)
										{
											fingerData.setStandardLosses(token);
										}
										else if(count==5)
										{
											fingerData.setStandardDraw(token);
										}
										else if(count==7)
										{
											fingerData.setStandardBest(token);
										}
										count++;
									}
								}
								if(token.contains("Lightning")){
									while(stringtokenizer.hasMoreTokens())
									{
										// A separate variable leaves token unchanged here.
										String lightningToken = stringtokenizer.nextToken();
										if(count==1)
										{
											fingerData.setLightningRating(lightningToken);
										}else if(count==3)
										{
											fingerData.setLightningWins(lightningToken);
										}
										else if(count==4)
										{
											fingerData.setLightningLosses(lightningToken);
										}
										else if(count==5)
										{
											fingerData.setLightningDraw(lightningToken);
										}
										else if(count==7)
										{
											fingerData.setLightningBest(lightningToken);
										}
										count++;
									}
								}
							}
						}			
					}
					if(line.contains("win") && line.contains("loss") && line.contains("draw")){
						inRatingTable = true;
					}
					// This line is first read as a table row, but its first token matches no
					// variant; it then ends the table so later lines are not read as ratings.
					if(line.contains("Total time online: ")){
						String timeOnline = StringUtils.substringAfter(line, "Total time online: ");
						if(timeOnline.contains("days")){
							fingerData.setTotalDaysOnline(StringUtils.substringBefore(timeOnline, "days").trim());
						}else if(timeOnline.contains("day")){
							fingerData.setTotalDaysOnline(StringUtils.substringBefore(timeOnline, "day").trim());
						}
						if(timeOnline.contains("hrs")){
							String hours = StringUtils.substringBefore(timeOnline, "hrs");
							// Keeps only the text after the last comma: for "5 days, 3 hrs, 20
							// mins" the text before "hrs" is "5 days, 3 ", which becomes " 3 " and
							// then "3".
							while(hours.contains(",")){
								hours = StringUtils.substringAfter(hours, ",");
							}
							fingerData.setTotalHoursOnline(hours.trim());
						}else if(timeOnline.contains("hr")){
							String hours = StringUtils.substringBefore(timeOnline, "hr");
							while(hours.contains(",")){
								hours = StringUtils.substringAfter(hours, ",");
							}
							fingerData.setTotalHoursOnline(hours.trim());
						}
						if(timeOnline.contains("mins")){
							// Same cut: the text before "mins" loses "5 days," and then " 3 hrs,",
							// leaving "20".
							String minutes = StringUtils.substringBefore(timeOnline, "mins");
							while(minutes.contains(",")){
								minutes = StringUtils.substringAfter(minutes, ",");
							}
							fingerData.setTotalMinutesOnline(minutes.trim());
						}else if(timeOnline.contains("min")){
							String minutes = StringUtils.substringBefore(timeOnline, "min");
							while(minutes.contains(",")){
								minutes = StringUtils.substringAfter(minutes, ",");
							}
							fingerData.setTotalMinutesOnline(minutes.trim());
						}
						inRatingTable=false;
					}
					if(line.contains("% of life online: ")){
						String lifeOnline = StringUtils.substringAfter(line, "% of life online: ");
						if(lifeOnline.contains("(since")){
							fingerData.setTotalLifeOnline(StringUtils.substringBefore(lifeOnline, "(since").trim());
						}
						lifeOnline = StringUtils.substringAfter(lifeOnline, "(since");
						StringTokenizer tokenizer = new StringTokenizer(lifeOnline);
						// The first token after "(since" is dropped; if there is none, nextToken
						// throws and, since one try covers the method, no later line is read.
						tokenizer.nextToken();
						String day = null;
						// month stays 0 (January) when the name is missing or not one of the
						// twelve abbreviations; Calendar months are zero-based.
						int month = 0;
						String year = null;
						if(tokenizer.hasMoreTokens()){
							String monthName = tokenizer.nextToken();
							if(monthName.equals("Jan")){
								month = 0;
							}else if(monthName.equals("Feb")){
								month = 1;
							}else if(monthName.equals("Mar")){
								month = 2;
							}else if(monthName.equals("Apr")){
								month = 3;
							}else if(monthName.equals("May")){
								month = 4;
							}else if(monthName.equals("Jun")){
								month = 5;
							}else if(monthName.equals("Jul")){
								month = 6;
							}else if(monthName.equals("Aug")){
								month = 7;
							}else if(monthName.equals("Sep")){
								month = 8;
							}else if(monthName.equals("Oct")){
								month = 9;
							}else if(monthName.equals("Nov")){
								month = 10;
							}else if(monthName.equals("Dec")){
								month = 11;
							}
						}
						if(tokenizer.hasMoreTokens()){
							day = tokenizer.nextToken();
							if(day!= null){
								if(day.contains(",")){
									day = day.replace(",", "");
								}
							}
						}
						// The fourth and fifth tokens after "(since" are skipped so that the sixth
						// is read as the year.
						if(tokenizer.hasMoreTokens()){
							tokenizer.nextToken();
						}
						if(tokenizer.hasMoreTokens()){
							tokenizer.nextToken();
						}
						if(tokenizer.hasMoreTokens()){
							year = tokenizer.nextToken();
							if(year!=null){
								if(year.contains(")")){
									year = year.replace(")", "");

								}
							}
						}
						// Calendar.getInstance starts from the current moment, so only year, month
						// and day are replaced and the time of day stays current; a non-numeric
						// day or year throws and ends the parse.
						if(year!=null && day!=null){
							Calendar cal = Calendar.getInstance();
							cal.set(Integer.parseInt(year), month, Integer.parseInt(day));
							fingerData.setTotalLifeOnlineSince(cal.getTime());
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return fingerData;
	}

	/**
	 * Builds one HistoryItem per history line, holding result, colour, opponent name and date.
	 */
	private Object parseHistory(String history) {
		// The token buffer is shared across lines and cleared after each one, also after one that
		// throws. A line with more than 40 tokens throws, and that line is skipped.
		String[] tokens = new String[40];
		List<HistoryItem> items = new ArrayList();
		String[] lines = history.split("\n");
		if(lines != null)
		{
			for(String line : lines)
			{   
				int count=0;
				try{
					if(line!=null)
					{
						if(line.contains("History for ") || (line.contains("ECO") && line.contains("Opponent"))){
							continue;
						}else{
							StringTokenizer tokenizer = new StringTokenizer(line);
							while(tokenizer.hasMoreTokens())
							{
								tokens[count] = tokenizer.nextToken();	
								count++;
							}
							// Lines with fewer than ten tokens add nothing.
							if(count >= 10){
								String userresult = tokens[1]; 
								String useroldelo = tokens[2];
								String usercolor = tokens[3];
								String opponentoldelo = tokens[4];
								String opponentname = tokens[5];
								HistoryItem newhistoryitem = new HistoryItem();
								newhistoryitem.setOpponentName(opponentname);
								newhistoryitem.setUserColor(usercolor);
								newhistoryitem.setUserResult(userresult);
								String day_of_the_week=tokens[6];
								int i=6;
								// Looks from index 6 for the first weekday abbreviation, so the
								// date is found even when the tokens before it vary in number; i
								// ends one past the weekday, on the month. With no weekday the
								// scan stops at the first null slot past the line's tokens.
								while(day_of_the_week!=null)
								{
									if(day_of_the_week.equals("Mon") || day_of_the_week.equals("Tue") || day_of_the_week.equals("Wed")
											|| day_of_the_week.equals("Thu") || day_of_the_week.equals("Fri")
											|| day_of_the_week.equals("Sat") || day_of_the_week.equals("Sun"))
									{
										i++;
										break;
									}    	  
									i++;	      	    	  
									day_of_the_week = tokens[i];    	  
								}
								int month = 0;
								if(tokens[i]!=null)
								{
									if(tokens[i].equals("Jan")){
										month=0;
									}else if(tokens[i].equals("Feb")){
										month=1;
									}else if(tokens[i].equals("Mar")){
										month=2;
									}else if(tokens[i].equals("Apr")){
										month=3;
									}else if(tokens[i].equals("May")){
										month=4;
									}else if(tokens[i].equals("Jun")){
										month=5;
									}else if(tokens[i].equals("Jul")){
										month=6;
									}else if(tokens[i].equals("Aug")){
										month=7;
									}else if(tokens[i].equals("Sep")){
										month=8;
									}else if(tokens[i].equals("Oct")){
										month=9;
									}else if(tokens[i].equals("Nov")){
										month=10;
									}else if(tokens[i].equals("Dec")){
										month=11;
									}
								}

								// Day and year are placed relative to the month: with the month at
								// index 12 the day is tokens[13] with its comma cut and the year
								// is tokens[16], skipping two tokens between them.
								String day_of_the_month = StringUtils.substringBefore(tokens[i+1], ",");
								String year = tokens[i+1+3];
								Calendar cal = Calendar.getInstance();
								cal.set(Integer.parseInt(year), month, Integer.parseInt(day_of_the_month));
								newhistoryitem.setDate(cal.getTime());
								// Inserting at index 0 reverses line order, so the last history
								// line comes first.
								items.add(0, newhistoryitem);
							}
						}
					}
					// The weekday scan and the null check on tokens[i] rely on every slot past the
					// current line's tokens being null.
					for(int i = 0; i < 40; i++)
					{
						tokens[i] = null;
					} 
				}catch(Exception ex){
					ex.printStackTrace();
					for(int i = 0; i < 40; i++)
					{
						tokens[i] = null;
					}
				}
			}
		}
		// An empty result gets one default HistoryItem, so the returned list is never empty.
		if(items.size() == 0)
			items.add(new HistoryItem());
		return items;
	}
	
	/**
	 * Builds one ViewableGame per game line, taking five fields by token position and the rest by
	 * cutting the raw text.
	 */
	private Object parseGames(String reply) {
		String[] tokens = new String[20];
		List<ViewableGame> games = new ArrayList();
		String lines[] = reply.split("\n");
		if(lines != null)
		{
			for(String line : lines)
			{   
				try {
					if(line!=null)
					{
						// Lines containing any of these markers are skipped before tokenizing.
						if(line.contains("(Exam.") || line.contains("[p") || line.contains("(Setup")){
							continue;
						}
						else{
							int count=0;
							StringTokenizer tokenizer = new StringTokenizer(line);
							while(tokenizer.hasMoreTokens())
							{
								tokens[count] = tokenizer.nextToken();	
								count++;
							}
							// Fewer than 15 tokens add nothing; more than 20 overflow the buffer,
							// throw, and the line is skipped.
							if(count >= 15)
							{
								 String game_number =tokens[0];
								 String white_rating =tokens[1];
								 String white_nick =tokens[2];
								 String black_rating =tokens[3];
								 String black_nick =tokens[4];

								 // The bracket content is read at fixed places: character 0 is the
								 // game type, character 1 the rated flag, 2 to 4 the start time and
								 // 5 to 8 the increment. Fewer than 9 characters throws, and the line is
								 // skipped.
								 String bracket_content = (StringUtils.substringBefore(StringUtils.substringAfter(line, "["), "]")).trim();
								 // For "93 1800 whiteNick 1750 blackNick [ br  3   0]   2:20 -
								 // 2:02 (35-36) W: 23" the trimmed bracket "br  3   0" gives type
								 // "b", rated "r", start time "3" and increment "0".
								 String game_type = "" + bracket_content.charAt(0);
								 String rated = "" + bracket_content.charAt(1);
								 String time_at_start="";
								 time_at_start = time_at_start + bracket_content.charAt(2);
								 time_at_start = time_at_start + bracket_content.charAt(3);
								 time_at_start = time_at_start + bracket_content.charAt(4);
								 time_at_start = time_at_start.trim();
								 String increment ="";
								 increment = increment + bracket_content.charAt(5);
								 increment = increment + bracket_content.charAt(6);
								 increment = increment + bracket_content.charAt(7);
								 increment = increment + bracket_content.charAt(8);
								 increment = increment.trim();
								 // In that example the text after the bracket yields white time
								 // "2:20", black time "2:02", material "35" and "36", turn "W" and
								 // move number "23".
								 String after_bracket = StringUtils.substringAfter(line, "]");
								 String white_time_left = StringUtils.substringBefore(after_bracket, "-").trim();
								 String black_time_left = StringUtils.substringBefore(StringUtils.substringAfter(after_bracket, "-"), "(").trim();
								 String material_strength = StringUtils.substringBefore(StringUtils.substringAfter(after_bracket, "("), ")").trim();
								 String white_material = StringUtils.substringBefore(material_strength, "-").trim();
								 String black_material = StringUtils.substringAfter(material_strength, "-").trim();
								 String whos_turn = StringUtils.substringBefore(StringUtils.substringAfter(after_bracket, ")"), ":").trim();
								 String move_number = StringUtils.substringAfter(StringUtils.substringAfter(after_bracket, ")"), ":").trim();
								 ViewableGame item = new ViewableGame(game_number, white_rating, white_nick, black_rating, black_nick, game_type, rated, time_at_start, increment, white_time_left, black_time_left, white_material, black_material, whos_turn, move_number);
								 games.add(item);
								
							}
						}
					}
					// After a failed line this clearing is skipped, but the next line overwrites
					// slots from 0 and only the first five are read.
					for(int i = 0;i < 20; i++)
					{
						tokens[i] = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return games;
	}
	
	/**
	 * Builds one GameOffer per line of at least seven tokens, passing ten slots by position.
	 */
	private List<GameOffer> parseSought(String reply) {
		String[] tokens = new String[12];
		List<GameOffer> offers = new ArrayList<GameOffer>();
		String lines[] = reply.split("\n");
		if(lines != null)
			for(String line : lines)
			{
				try {
					// Every line is tokenized, headers included; the count check below decides
					// what is kept.
					StringTokenizer stringtokenizer = new StringTokenizer(line);
					int counter = 0;
					while(stringtokenizer.hasMoreTokens())
					{
						String token = stringtokenizer.nextToken();
						//without a bracketed token at position 7 that slot stays empty
						if(counter == 7 && !token.contains("[")){  
							counter++;
						}
						tokens[counter] = token;
						counter++;
					}
					// For a line of exactly seven tokens, tokens[7] to tokens[9] reach the offer
					// as null; a line needing a slot past 11 throws and is skipped.
					if(counter>6){ 
						GameOffer newGameOffer = new GameOffer(tokens[0], tokens[1] , tokens[2], tokens[3], tokens[4], tokens[5], tokens[6], tokens[7], tokens[8], tokens[9]);
						offers.add(newGameOffer);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Clearing runs outside the try, so also after a failed line, keeping values from
				// a longer earlier line out of the next offer's empty slots.
				for(int i = 0; i < 12; i++){  
					tokens[i] = null;
				}  
			}
		return offers;
	}
}
