package com.ec.upgrade.ecconfig;

import com.ec.upgrade.commons.Graph;
import com.ec.upgrade.commons.Tarjan;
import com.ec.upgrade.ecconfig.model.ConfigurationSetting;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingRelated;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Provider for managing configuration setting relationships (mainly dependencies).
 */

public class ConfigurationSettingRelationProvider 
{
	/**
	 * Bundles are iterated in key order, so whenever a key resolves in more than one bundle, the
	 * first bundle in sorted order wins.
	 */
	private SortedMap<String, ConfigurationSettingBundle> configBundles = null;
	/**
	 * Vertices are group and setting keys. Each edge runs from a parent key to the key that
	 * depends on it.
	 */
	private Graph<String> configGraph = new Graph<String>();
	/**
	 * Vertices are group keys. Each edge runs from a parent group to the group that depends on it.
	 */
	private Graph<String> configGroupGraph = new Graph<String>();
	/**
	 * Initializes provider with given configuration bundles
	 * @param bndls List of configuration bundles
	 */
	public ConfigurationSettingRelationProvider(SortedMap<String, ConfigurationSettingBundle> bndls)
	{
		setConfigBundles(bndls);
	}
	
	/**
	 * Sets configuration bundles that are to be analyzed.
	 * @param configBundles List of configuration bundles
	 */
	public void setConfigBundles(SortedMap<String, ConfigurationSettingBundle> configBundles)
	{
		this.configBundles = configBundles;
		if(configBundles == null)
		{
			throw new IllegalArgumentException("Provide configuration setting bundle");
		}
		this.configBundles = configBundles;
		// Both graphs are rebuilt from scratch. An IllegalStateException here means the bundles
		// contain a dependency cycle.
		prepareGraph();
	}
	
	private void prepareGraph()
	{
		configGraph = new Graph<String>();
		configGroupGraph = new Graph<String>();
		for(Entry<String, ConfigurationSettingBundle> bndlEntry : configBundles.entrySet())
		{
			for(Entry<String, ConfigurationSettingGroup> grpEntry : bndlEntry.getValue().getGroups().entrySet())
			{
				// A group key is also a vertex of the setting graph, because its own dependsOn
				// entries are stored as edges into the group key.
				if(configGraph.findVertex(grpEntry.getKey()) == null)
				{
					configGraph.addVertex(grpEntry.getKey());
				}
				if(configGroupGraph.findVertex(grpEntry.getKey()) == null)
				{
					configGroupGraph.addVertex(grpEntry.getKey());
				}
				// Both flags are false, so the group's own dependsOn, every related entry's parent
				// and every related entry's dependsOn are included.
				List<Pair<String, String>> relations = getRelationsInGroup(grpEntry.getKey(), grpEntry.getValue(), false, false);
				if(relations != null && !relations.isEmpty())
				{
					for(Pair<String, String> pair : relations)
					{
						if(configGraph.findVertex(pair.getLeft()) == null)
						{
							configGraph.addVertex(pair.getLeft());
						}
						if(configGraph.findVertex(pair.getRight()) == null)
						{
							configGraph.addVertex(pair.getRight());
						}
						// The child is registered under its parent, so getPredecessors(child)
						// yields the parents.
						configGraph.addPredecessor(pair.getRight(), pair.getLeft());
					}
					
					// A parent group is whichever group in any bundle contains the left key of a
					// relation, including keys that point into other groups.
					Set<String> parentGroups = findParentGroupsInRelation(relations);
					//a group is not its own parent group
					parentGroups.remove(grpEntry.getKey());
					for(String parentGroup : parentGroups)
					{
						if(configGroupGraph.findVertex(parentGroup) == null)
						{
							configGroupGraph.addVertex(parentGroup);
						}
						
						configGroupGraph.addPredecessor(grpEntry.getKey(), parentGroup);
					}
				}
			}
		}
		
		// Any component reported here aborts construction. The walks in getParentsInternal,
		// getGroupParentsInternal and getSequenceInternal stop only because both graphs are
		// acyclic.
		Tarjan<String> algo = new Tarjan<String>();
		List<List<String>> cycles = algo.getStronglyConnectedComponents(configGraph);
		if(cycles != null && !cycles.isEmpty())
		{
	            throw new IllegalStateException("Identified cyclic dependency within configuration "+cycles);
		}
		
		cycles = algo.getStronglyConnectedComponents(configGroupGraph);
		if(cycles != null && !cycles.isEmpty())
		{
	            throw new IllegalStateException("Identified cyclic dependency within configuration "+cycles);
		}
	}
	
	/**
	 * Returns an empty set for null or empty relations. A key found in several bundles adds the
	 * group from each of them.
	 */
	private Set<String> findParentGroupsInRelation(List<Pair<String, String>> relations)
	{
		Set<String> parents = new HashSet<String>();
		if(relations != null && ! relations.isEmpty())
		{
			for(Pair<String, String> relation : relations)
			{
				for(Entry<String, ConfigurationSettingBundle> bndlEntry : configBundles.entrySet())
				{
					String probedGroup = bndlEntry.getValue().findGroupKeyByAnyKey(relation.getLeft());
					if(!StringUtils.isBlank(probedGroup))
					{
						parents.add(probedGroup);
					}
				}
			}
			
			return parents;
		}
		else
		{
			return parents;
		}

	}
	
	/**
	 * Computes all dependency pairs between configuration setting groups of the given group under given group name.
	 * @param groupKey Group name
	 * @param excludeInterGroupDependencies Flag if inter group dependencies should not be included ( {@code true} means ignore parents from other groups)
	 * @return A list of dependency pairs. In each pair the left value represents the parent while the right value stands for the child (referring to the parent).
	 */	
	public List<Pair<String, String>> getRelationsInGroup(String groupKey, boolean excludeInterGroupDependencies)
	{	
		// The first bundle whose key lookup yields a group is used. Keys naming a plain setting
		// are treated as absent.
		List<Pair<String, String>> result = new ArrayList<Pair<String,String>>();
		
		ConfigurationSettingGroup probed = null;
		for(Entry<String, ConfigurationSettingBundle> bndlEntry : configBundles.entrySet())
		{
			ConfigurationSetting found = bndlEntry.getValue().findByKey(groupKey);
			if(found != null && found instanceof ConfigurationSettingGroup)
			{
				probed = (ConfigurationSettingGroup)found;
				break;
			}
		}
		
		if(probed == null)
		{
			//requested group does not exist
			return result;
		}
		
		// With excludeInterGroupDependencies true, only dependsOn targets that belong to the same
		// group are kept. With it false, every dependsOn is returned, including the group's own.
		result = getRelationsInGroup(groupKey, probed, excludeInterGroupDependencies, false);
		return result;
	}
	
	/**
	 * Computes all dependency pairs within a group by given group name.
	 * @param groupKey Group name
	 * @return A list of dependency pairs (in the group only). In each pair the left value represents the parent while the right value stands for the child (referring to the parent).
	 */	
	public List<Pair<String, String>> getRelationsInGroup(String groupKey)
	{
		List<Pair<String, String>> result = new ArrayList<Pair<String,String>>();
		
		ConfigurationSettingGroup probed = null;
		for(Entry<String, ConfigurationSettingBundle> bndlEntry : configBundles.entrySet())
		{
			ConfigurationSetting found = bndlEntry.getValue().findByKey(groupKey);
			if(found != null && found instanceof ConfigurationSettingGroup)
			{
				probed = (ConfigurationSettingGroup)found;
				break;
			}
		}
		if(probed == null)
		{
			//requested group does not exist
			return result;
		}
		
		// Both exclusions are set, so only each related entry's parent link is returned. The
		// group's own dependsOn is left out.
		result = getRelationsInGroup(groupKey, probed, true, true);
		return result;
	}
	
	/**
	 * Checks if given setting is parental referenced by other settings
	 * @param selection A list of configuration settings that should be considered during search
	 * @param key Setting to be checked in terms of
	 * 			its needness for other settings
	 * @return {@code true} if setting is used as dependency in the given selection, {@code false} if not
	 */
	public boolean hasDependentsInSelection(List<String> selection, String key)
	{
		if(StringUtils.isBlank(key))
		{
			return false;
		}
		
		if(selection == null || selection.isEmpty())
		{
			return false;
		}
		
		// List.remove drops only the first occurrence of key. Ancestors are transitive, so a
		// grandchild in the selection also counts as a dependent.
		List<String> working = new ArrayList<String>(selection);
		working.remove(key);
		for(String selected : working)
		{
			List<String> parents = getParents(selected);
			if(parents.contains(key))
			{
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Gets list of all parents and grandparents of the given item
	 * @param key Setting item
	 * @return List of all parents and grandparents of the given item
	 */
	public List<String> getParents(String key)
	{
		// Diamond-shaped ancestry yields the same key more than once, so the keys are
		// deduplicated. The resulting order is unspecified.
		Set<String> parents = new HashSet<String>(getParentsInternal(key));
		return new ArrayList<String>(parents);
	}
	
	/**
	 * Recurses through predecessors and may return duplicates. Unknown keys give an empty list.
	 */
	private List<String> getParentsInternal(String key)
	{
		List<String> parents = new ArrayList<String>();
		if(configGraph.findVertex(key) != null)
		{
			Set<String> predecessors = configGraph.getPredecessors(key);
			if (!predecessors.isEmpty())
			{
				parents = new ArrayList<String>(predecessors);
				for (String predecessor : predecessors)
				{
					parents.addAll(getParentsInternal(predecessor));
				}
			} 
			else
			{
				return parents;
			}
		} 
		else
		{
			return parents;
		}
		
		return parents;
	}
	
	/**
	 * Gets sequence of group names for a list of settings by inspecting
	 * parental references.
	 * @param selection A list of settings to be inspected
	 * @return A list of group names that is sorted by its need for each other (lastly needed comes last in the list, first comes first)
	 */
	public List<String> getGroupSequenceInSelection(List<String> selection)
	{
		List<String> sequence = new ArrayList<String>();
		if(selection == null || selection.isEmpty())
		{
			return sequence;
		}
		
		//get unique groups
		List<String> groups = new ArrayList<String>();
		for(String selected : selection)
		{
			// Entries that are not group vertices are ignored. Duplicates keep their first
			// position.
			if(configGroupGraph.findVertex(selected) != null && !groups.contains(selected))
			{
				groups.add(selected);
			}
		}
		
		List<Pair<String, String>> groupRelations = new ArrayList<Pair<String,String>>();
		for(String group : groups)
		{
			//inspect groups inbetween group dependency
			List<String> allParents = getGroupParentsInternal(group);
			// Groups with no ancestors in the selection come first, in selection order. For
			// example, with A a parent of B and B a parent of C, the selection [C,A,B] gives [A]
			// here and [A,B,C] in the end.
			if(allParents == null || allParents.isEmpty())
			{
				sequence.add(group);
				continue;
			}
			
			boolean hasParent = false;
			for(String parent : allParents)
			{
				//parent is part of the selection?
				if(groups.contains(parent))
				{
					// The ancestors are transitive, so C also gets the pair (A,C) when its only
					// direct parent B depends on A.
					groupRelations.add(Pair.of(parent, group));
					hasParent = true;
				}
			}
			
			if(!hasParent)
			{
				sequence.add(group);
			}
		}
		
		List<String> theSequence = getSequenceInternal(groups, groupRelations);
		if(theSequence == null || theSequence.isEmpty())
		{
			return sequence;
		}
		
		//append the remaining groups in sequence order
		for(String s : theSequence)
		{
			if(!sequence.contains(s))
			{
				sequence.add(s);
			}
		}
		
		return sequence;
	}
	
	private List<String> getGroupParentsInternal(String key)
	{
		List<String> parents = new ArrayList<String>();
		if(configGroupGraph.findVertex(key) != null)
		{
			Set<String> predecessors = configGroupGraph.getPredecessors(key);
			if (!predecessors.isEmpty())
			{
				parents = new ArrayList<String>(predecessors);
				for (String predecessor : predecessors)
				{
					parents.addAll(getGroupParentsInternal(predecessor));
				}
			} 
			else
			{
				return parents;
			}
		} 
		else
		{
			return parents;
		}
		
		return parents;
	}
	
	/**
	 * This orders values so each one follows all values it depends on. For example, with [A,B,C]
	 * and the pairs (A,B),(B,C), a single pass yields A, B, C, because removing A's pairs frees B
	 * within the same pass. It returns empty when there are no relations. Names are compared
	 * case-insensitively.
	 */
	private List<String> getSequenceInternal(List<String> uniqueValues, 
			List<Pair<String, String>> allRelations)
	{
		List<String> sequence = new ArrayList<String>();
		if(allRelations == null || allRelations.isEmpty())
		{
			return sequence;
		}
		
		List<String> unique = new ArrayList<String>(uniqueValues);
		List<Pair<String, String>> relations = new ArrayList<Pair<String, String>>();
		relations.addAll(allRelations);
		
		while (!relations.isEmpty())
		{
			// A cycle in the relations would never empty unique, so this loop depends on the
			// acyclicity checked when the graphs are built.
			while(!unique.isEmpty())
			{
				for(String u : unique)
				{

					//u is referenced by another value?  
					boolean hasParent = false;
					for(Pair<String, String> pair : relations)
					{
						if(StringUtils.equalsIgnoreCase(pair.getRight(), u))
						{
							hasParent = true;
							break;
						}
					}
		
					if(!hasParent)
					{
						//u is 1st in row 
						sequence.add(u);
						//remove all relations in which u is a parent
						List<Pair<String, String>> toRemove = new ArrayList<Pair<String,String>>();
						for(Pair<String, String> pair : relations)
						{
							if(StringUtils.equalsIgnoreCase(pair.getLeft(), u))
							{
								toRemove.add(pair);
							}
						}
						relations.removeAll(toRemove);
					}
				}
				
				//remove from unique the already sorted ones
				unique.removeAll(sequence);
			}
			
		}
		
		return sequence;
	}
	
	private List<Pair<String, String>> getRelationsInGroup(String groupKey, ConfigurationSettingGroup group, boolean excludeInterGroupDependencies, boolean excludeWithinGroupDependencies)
	{
		List<Pair<String, String>> result = new ArrayList<Pair<String,String>>();
		
		// The group's own dependsOn entries are paired with groupKey and come before the entries
		// of its related settings.
		if(!excludeInterGroupDependencies)
		{
			addInterGroupParents(groupKey, result, group);
		}
		
		SortedMap<String, ConfigurationSettingRelated> related = group.getRelated();
		if(related == null || related.isEmpty())
		{
			return result;
		}
		
		for(Entry<String, ConfigurationSettingRelated> relatedEntry : related.entrySet())
		{
			String parentInGroup = relatedEntry.getValue().getParent();
			if(!StringUtils.isBlank(parentInGroup))
			{
				result.add(Pair.of(parentInGroup, relatedEntry.getKey()));
			}
			
			if(!excludeInterGroupDependencies)
			{
				addInterGroupParents(relatedEntry.getKey(), result, relatedEntry.getValue());
			}
			else if(!excludeWithinGroupDependencies)
			{
				addWithinGroupParents(relatedEntry.getKey(), result, relatedEntry.getValue(), group);
			}
		}
		
		return result;
	}
	
	private void addInterGroupParents(String currentTable, List<Pair<String, String>> result, ConfigurationSetting current)
	{
		List<String> parents = current.getDependsOn();
		if(parents == null || parents.isEmpty())
		{
			return;
		}
		
		for(String parent : parents)
		{
			if(!StringUtils.isBlank(parent))
			{
				result.add(Pair.of(parent, currentTable));
			}
		}
	}
	
	private void addWithinGroupParents(String currentTable, List<Pair<String, String>> result, ConfigurationSetting current, ConfigurationSettingGroup group)
	{
		List<String> parents = current.getDependsOn();
		if(parents == null || parents.isEmpty())
		{
			return;
		}
		
		for(String parent : parents)
		{
			// Only parents that are related settings of this same group are kept.
			if(!StringUtils.isBlank(parent) && group.hasRelated(parent))
			{
				result.add(Pair.of(parent, currentTable));
			}
		}
	}
}
