' Placeholder for the agent's file monitoring script. Replace it with the script the agents run.
